/*
 * Wraps an ArrayList as a List whose reads delegate straight to it and whose mutations change it
 * first and then report the change through the abstract onNotify hooks that a subclass forwards to
 * its view. Positions in each notification match the list at the moment of the call. Iteration is
 * not supported, so callers use size() and get().
 */
package de.elvivio.adapter;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class AdapterDataSet<T> implements List<T>, Serializable
{
    protected ArrayList<T> dataSet;


    public AdapterDataSet(ArrayList<T> dataSet)
    {
        // A null argument becomes an empty list; a non-null list is kept by reference, so changes
        // made to it from outside send no notification.
        this.dataSet = dataSet != null ? dataSet : new ArrayList<T>();
    }

    @Override
    public void add(int location, T object)
    {
        dataSet.add(location, object);
        onNotifyItemInserted(location);
    }


    @Override
    public boolean add(T object)
    {
        // Appending is an insert at the old size, so the single notification comes from add(int,
        // T); it returns true as the List contract requires for a list that always grows.
        add(dataSet.size(), object);
        return true;
    }

    public void replaceAll(Collection<? extends T> collection){
        int previousSize = dataSet.size();
        dataSet.clear();
        dataSet.addAll(collection);
        int currentSize = dataSet.size();

        // Reports the overlap as changed and the difference as inserted or removed: 3 items
        // replaced by 5 gives changed(0,3) and inserted(3,2); 5 replaced by 2 gives changed(0,2)
        // and removed(2,3).
        if ( currentSize > previousSize) {
            onNotifyItemRangeChanged(0, previousSize);
            onNotifyItemRangeInserted(previousSize, currentSize - previousSize); // itemCount
        }else if (currentSize < previousSize ) {
            onNotifyItemRangeChanged(0, currentSize);
            onNotifyItemRangeRemoved(currentSize, previousSize - currentSize); // itemCount
        }else {
            onNotifyItemRangeChanged(0, currentSize); // same size
        }
    }


    @Override
    public boolean addAll(int location, @NonNull Collection<? extends T> collection)
    {
        // An empty collection leaves the list unmodified, so no notification is sent.
        boolean modified = dataSet.addAll(location, collection);
        if(modified){
            onNotifyItemRangeInserted(location, collection.size());
        }
        return modified;
    }


    @Override
    public boolean addAll(@NonNull Collection<? extends T> collection)
    {
        return addAll(dataSet.size(), collection);
    }


    @Override
    public void clear()
    {
        int size = dataSet.size();
        dataSet.clear();
        // Notifies even when the list was already empty, then with itemCount 0.
        onNotifyItemRangeRemoved(0, size);
    }


    @Override
    public boolean contains(Object object)
    {
        return dataSet.contains(object);
    }


    @Override
    public boolean containsAll(@NonNull Collection<?> collection)
    {
        return dataSet.containsAll(collection);
    }


    @Override
    public T get(int location)
    {
        return dataSet.get(location);
    }


    @Override
    public int indexOf(Object object)
    {
        return dataSet.indexOf(object);
    }


    @Override
    public boolean isEmpty()
    {
        return dataSet.isEmpty();
    }


    @NonNull
    @Override
    public Iterator<T> iterator()
    {
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public int lastIndexOf(Object object)
    {
        return dataSet.lastIndexOf(object);
    }


    @Override
    public ListIterator<T> listIterator()
    {
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public ListIterator<T> listIterator(int location)
    {
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public T remove(int location)
    {
        T object = dataSet.remove(location);
        // A stored null is removed too, so it is notified as well.
        onNotifyItemRemoved(location);
        return object;
    }


    @Override
    public boolean remove(Object object)
    {
        // Only the first equal element is removed, and the notification happens inside
        // remove(int).
        int index = dataSet.indexOf(object);
        if (index >= 0){
            remove(index);
            return true;
        }
        return false;
    }


    @Override
    public boolean removeAll(@NonNull Collection<?> collection)
    {
        boolean modified = false;
        // Each element of the argument removes at most one match, so for a list [a, a] and the
        // argument [a], one a remains.
        for (Object object : collection)
        {
            if (remove(object)){
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public boolean retainAll(@NonNull Collection<?> collection)
    {
        boolean modified = false;
        // iterate backwards so removing items does not disturb the remaining indices
        for (int index = dataSet.size() - 1; index >= 0; index--)
        {
            // Each removal is notified on its own, from the highest index down.
            if (!collection.contains(dataSet.get(index))){
                remove(index);
                modified = true;
            }
        }
        return modified;
    }


    @Override
    public T set(int location, T object)
    {
        T oldObject = dataSet.set(location, object);
        onNotifyItemChanged(location);
        return oldObject;
    }


    protected void onNotifyItemMoved(int from, int to)
    {
        // A move is reported as a removal at from followed by an insert at to; subclasses may
        // override this to send a single move notification.
        onNotifyItemRemoved(from);
        onNotifyItemInserted(to);
    }


    public void move(int from, int to)
    {
        // The target index applies to the list after the removal: [a, b, c] with move(0, 2)
        // becomes [b, c] and then [b, c, a].
        T object = dataSet.remove(from);
        dataSet.add(to, object);
        onNotifyItemMoved(from, to);
    }


    public void modify(int position)
    {
        // Leaves the list untouched and only notifies a change, for an item that was edited in
        // place.
        onNotifyItemChanged(position);
    }

    @Override
    public int size()
    {
        return dataSet.size();
    }


    @NonNull
    @Override
    public List<T> subList(int start, int end)
    {
        // The returned view writes through to the backing list, and edits made through it trigger
        // no notification.
        return dataSet.subList(start, end);
    }


    @NonNull
    @Override
    public Object[] toArray()
    {
        return dataSet.toArray();
    }


    @NonNull
    @Override
    public <T1> T1[] toArray(@NonNull T1[] array)
    {
        return dataSet.toArray(array);
    }

    /**
     * Subclasses implement these hooks; the mutators above call them after every change.
     */
    protected abstract void onNotifyItemChanged(int positionStart);
    protected abstract void onNotifyItemInserted(int position);
    protected abstract void onNotifyItemRemoved(int position);
    protected abstract void onNotifyItemRangeChanged(int positionStart, int itemCount);
    protected abstract void onNotifyItemRangeInserted(int positionStart, int itemCount);
    protected abstract void onNotifyItemRangeRemoved(int positionStart, int itemCount);
}
