package de.elvivio.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.elvivio.adapter.BaseViewHolder.OnItemClickListener;
import de.elvivio.adapter.BaseViewHolder.OnItemLongClickListener;
import de.elvivio.app.FontManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A Basic Implementation for a RecyclerView Adapter
 * - adds item click listener
 *
 *
 * How to use
 * <pre>
 *  public class YourClass extends BaseRecyclerAdapter<Foo>
 *  {
 *
 *      {@literal @}Override
 *      public void fillItemView(BaseViewHolder<Foo> holder)
 *      {
 *          ...
 *      }
 *
 *      {@literal @}Override
 *      public View inflateItemView(int viewType, ViewGroup parent)
 *      {
 *          ...
 *      }
 *  }
 * </pre>
 *
 * In Ihrer {@link android.app.Fragment} oder {@link android.app.Activity} benötigen Sie einen {@link RecyclerView} und mit {@link RecyclerView#setLayoutManager(RecyclerView.LayoutManager)} einen {@link androidx.recyclerview.widget.RecyclerView.LayoutManager}
 * Im Anschluss muss dann der eigene Adapter, welcher auf diese Klasse aufgebaut ist, gesetzt werden
 *
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> implements BaseViewHolder.OnItemClickListener<T>, BaseViewHolder.OnItemLongClickListener<T>, BaseViewHolder.PrivateOnItemViewClickListener<T>
{

    /**
     * the list who contains the items
     */
    private List<T> dataSet;

    /**
     * the current item click listener
     */
    private OnItemClickListener<T> itemClickListener;

    /**
     * the current item click-listener for long click listener
     */
    private OnItemLongClickListener<T> itemLongClickListener;

    /**
     * the current item view click-listener
     */
    private HashMap<Integer, BaseViewHolder.OnItemViewClickListener<T>> itemViewClickListeners = new HashMap<Integer, BaseViewHolder.OnItemViewClickListener<T>>();

    /**
     * current selected item position
     */
    private int currentSelectedItemPosition = RecyclerView.NO_POSITION;


    /**
     * Erzeugt den Adapter ohne dataSet
     */
    public BaseRecyclerAdapter() {
    }

    /**
     * @param dataSet - Nützliche Liste zum Befüllen des Adapters
     */
    public BaseRecyclerAdapter(List<T> dataSet)
    {
        this.dataSet = dataSet;
    }

    /**
     * @param position position of the item in the data set
     * @return the item at the given position, or null if there is none
     */
    public T getItem(int position)
    {
        // Uses getDataSet(), so a subclass overriding it supplies the items here and in
        // getItemCount.
        List<T> dataSet = getDataSet();
        if(dataSet == null){
            return null;
        }

        // Any position outside the list, including NO_POSITION, yields null instead of throwing.
        try{
            return dataSet.get(position);
        }catch (IndexOutOfBoundsException e){
            return null;
        }
    }

    /**
     * @param dataSet die Daten
     */
    public void setDataSet(List<T> dataSet)
    {
        // A null list is turned into a new empty list. Any other list is kept by reference, so
        // later direct changes to it need their own notify call.
        boolean copyData = dataSet == null;
        setDataSet(dataSet, copyData);
    }

    /**
     * @param dataSet the <code>dataSet</code> hold by the Adapter
     * @param copyData copy the data if true. Otherwise only the reference will be move into the Adapter
     */
    public void setDataSet(List<T> dataSet, boolean copyData)
    {
        if(copyData){
            // The copy is a new ArrayList, so later changes to the caller's list do not reach the
            // adapter.
            this.dataSet = new ArrayList<T>();
            if(dataSet != null && dataSet.size() > 0){
                this.dataSet.addAll(dataSet);
            }
        }else{
            this.dataSet = dataSet;
        }
        notifyDataSetChanged();
    }

    /**
     * Gibt das dataSet zurück
     *
     * @return
     */
    public List<T> getDataSet()
    {
        return dataSet;
    }


    @Override
    public int getItemCount()
    {
        List<T> dataSet = getDataSet();
        return dataSet != null ? dataSet.size() : 0;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position)
    {
        // The item is bound before fillItemView so that fillItemView can read holder.getItem().
        // The item may be null.
        holder.bindToItem(getItem(position));
        // Listeners are set on every bind because holders are reused across positions.
        holder.setOnItemClickListener(this);
        holder.setOnItemLongClickListener(this);
        Set<Integer> viewIds = getItemViewClickListeners().keySet();
        // Every registered id must exist in each item layout, since the holder calls
        // setOnClickListener on the result of findViewById. The holder forwards to this adapter,
        // which looks the listener up at click time, so a listener removed later is simply
        // ignored.
        for(int id : viewIds){
            holder.setOnItemViewClickListener(id, this);
        }
        fillItemView(holder);
    }

    public View createViewHolderView(ViewGroup parent, int viewType){
        // Fonts are applied once per created view, not on every bind.
        View view = inflateItemView(viewType, parent);
        // override fonts
        FontManager.getInstance().overrideFonts(view.getContext(), view);

        return view;
    }

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = createViewHolderView(parent, viewType);
        return new BaseViewHolder<T>(view);
    }

    /**
     * Erzeugt die View
     *
     * @param viewType
     * @param parent
     * @return die neue erzeugte {@link View}
     */
    public abstract View inflateItemView(int viewType, ViewGroup parent);


    /**
     * Fügt die Daten zur View hinzu
     *
     * @param holder
     */
    public abstract void fillItemView(BaseViewHolder<T> holder);

    /**
     * Setzt den Listener für Klicks auf ein Item
     *
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener<T> listener)
    {
        this.itemClickListener = listener;
    }
    /**
     * Setzt Interface für langen Klick
     *
     * @param listener
     */
    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener)
    {
        this.itemLongClickListener = listener;
    }


    /**
     * Setzt einen Listener für Klicks auf eine View innerhalb eines Items in einem Adapter;
     * null entfernt den Listener für diese View.
     * onBindViewHolder setzt die Listener bei jedem Binden erneut.
     *
     * @param viewId id des Views.
     * @param listener
     */
    public void setOnItemViewClickListener(int viewId, BaseViewHolder.OnItemViewClickListener<T> listener)
    {
        if(listener == null){
            itemViewClickListeners.remove(viewId);
        }else {
            itemViewClickListeners.put(viewId, listener);
        }
    }

    /**
     * @return Gibt den OnItemClickListener
     */
    public OnItemClickListener<T> getItemClickListener()
    {
        return itemClickListener;
    }

    public OnItemLongClickListener<T> getItemLongClickListener()
    {
        return itemLongClickListener;
    }

    HashMap<Integer, BaseViewHolder.OnItemViewClickListener<T>> getItemViewClickListeners()
    {
        return itemViewClickListeners;
    }

    @Override
    public void onItemClick(BaseViewHolder<T> holder)
    {
        // The external listener runs before handleClick, so during that call the selection still
        // holds the previous position.
        OnItemClickListener<T> listener = getItemClickListener();
        if (listener != null) {
            listener.onItemClick(holder);
        }
        handleClick(holder);
    }

    /**
     * Handles a click: selects a item per default. Overwrite in subclasses to change behaviour.
     */
    protected void handleClick(BaseViewHolder<T> holder){
        // getAdapterPosition() can return NO_POSITION, which is then stored as the selection.
        selectItem(holder.getAdapterPosition());
    }

    @Override
    public boolean onItemLongClick(BaseViewHolder<T> holder)
    {
        OnItemLongClickListener<T> listener = getItemLongClickListener();
        // Without a listener the long press is reported as not consumed.
        return listener != null && listener.onItemLongClick(holder);
    }

    /**
     * Leitet den Klick auf eine View innerhalb eines Items an den für deren id gesetzten Listener weiter
     *
     * @param holder der {@link BaseViewHolder} des Items
     * @param v {@link View}
     */
    @Override
    public void onItemViewClick(BaseViewHolder<T> holder, View v) {
        // Looked up by the clicked view's id, so only ids registered through
        // setOnItemViewClickListener reach a listener.
        if(itemViewClickListeners.get(v.getId()) != null){
            itemViewClickListeners.get(v.getId()).onItemViewClick(this, holder, v);
        }
    }
        /**
        * Returns the current selected item of the adapter
        */
    public T getCurrentSelectedItem()
    {
        // Null when nothing is selected or the position is out of range, via getItem.
        return getItem(getCurrentSelectedItemPosition());
    }

    /**
     * Sets the current selected item of the adapter. Note that this method will <b>not</b> redraw
     * the changed item and should be used for initializing only. In order to change the selected item use
     * selectItem().
     * In order to pre-select the first item call setCurrentSelectedItem(0) immediately after
     * setting the adapter to the recycler view.
     *
     * @see #selectItem(int).
     */
    @Deprecated
    public void setCurrentSelectedItem(int item)
    {
        // Only stores the value. No row is redrawn.
        currentSelectedItemPosition = item;
    }

    /**
     * Selects/unselects the item at position {@param pos} of the adapter by updating the current selected item
     * and redrawing the adapter.
     *
     * @see #setCurrentSelectedItem(int)
     *
     * @param pos
     */
    public void selectItem(int pos)
    {
        int oldIndex = getCurrentSelectedItemPosition();
        setCurrentSelectedItem(pos);
        // Both the old and the new row are redrawn so each can update its selected look.
        notifyItemChanged(oldIndex);
        notifyItemChanged(pos);
    }

    /**
     * Tells, if the given item is currently selected
     *
     * @param pos position of the item to inquire
     * @return true if this item is selected, false if not or pos is invalid.
     */
    public boolean isItemSelected(int pos)
    {
        // While nothing is selected (NO_POSITION) this is false for every valid position.
        return pos == getCurrentSelectedItemPosition();
    }

    /**
     * Returns the position of the current selected item in the adapter
     *
     * @return
     */
    public int getCurrentSelectedItemPosition()
    {
        return currentSelectedItemPosition;
    }

    /**
     * Sets the current selected item in the adapter. Does <b>not</b> redraw the adapter - therefore
     * should be used for initializing the adapter only. In order to change the selected item use selectItem().
     *
     * @param pos The new item position to be selected
     */
    public void setCurrentSelectedItemPosition(int pos)
    {
        setCurrentSelectedItem(pos);
    }

    /**
     * Notify the adapter about item inserted while keeping the selected item selected
     *
     * @param position The position of the inserted item.
     */
    public void notifyItemInsertedAndAdjustSelectedPosition(int position)
    {
        // Inserting at or before the selected position pushes the selection down by one. For
        // example, selected 4 with an insert at 4 gives 5. A valid position is never <=
        // NO_POSITION (-1), so no selection stays none.
        int currentPosition = getCurrentSelectedItemPosition();
        if ( position <= currentPosition) {
            currentPosition++;
            setCurrentSelectedItemPosition(currentPosition);
        }
        super.notifyItemInserted(position);
    }

    /**
     * Notify the adapter about items inserted while keeping the selected item selected
     *
     * @param positionStart The position where the items where inserted
     * @param itemCount Number of inserted items
     */
    public void notifyItemRangeInsertedAndAdjustSelectedPosition(int positionStart, int itemCount)
    {
        // Example: with selected 4, 2 items inserted at 1 give 6, while 2 items inserted at 5
        // leave 4.
        int currentPosition = getCurrentSelectedItemPosition();
        if ( positionStart <= currentPosition) {
            currentPosition += itemCount;
            setCurrentSelectedItemPosition(currentPosition);
        }
        super.notifyItemRangeInserted(positionStart, itemCount);
    }

    /**
     * Notify the adapter about an item removed while keeping the selected item selected.
     *
     * @param position the index where the item was removed.
     */
    public void notifyItemRemovedAndAdjustSelectedPosition(int position)
    {
        // Removing at or before the selection moves it up one, including removal of the selected
        // item itself. Removing the selected item at 0 leaves -1, which is NO_POSITION.
        int currentPosition = getCurrentSelectedItemPosition();
        if ( position <= currentPosition) {
            currentPosition--;
            setCurrentSelectedItemPosition(currentPosition);
        }
        super.notifyItemRemoved(position);
    }

    /**
     * Notify the adapter about multiple items removed while keeping the selected item selected.
     *
     * @param positionStart the index where the first item was removed.
     * @param itemCount Number of removed items
     */
    public void notifyItemRangeRemovedAndAdjustSelectedPosition(int positionStart, int itemCount)
    {
        // Example: with selected 7, 3 items removed at 2 give 4.
        int currentPosition = getCurrentSelectedItemPosition();
        if ( positionStart <= currentPosition) {
            currentPosition -= itemCount;
            setCurrentSelectedItemPosition(currentPosition);
        }
        super.notifyItemRangeRemoved(positionStart, itemCount);
    }

    /**
     * Notify the adapter about an item moved while keeping the selected item selected.
     *
     * @param fromPosition The previous position of the item.
     * @param toPosition The new position of the item.
     */
    public void notifyItemMovedAndAdjustSelectedPosition(int fromPosition, int toPosition)
    {
        // Example with selected 3: moving 5 to 2 gives 4, moving 1 to 5 gives 2, and moving 3 to 0
        // gives 0.
        int currentPosition = getCurrentSelectedItemPosition();
        if ( fromPosition == currentPosition) { // item that was selected moved
            setCurrentSelectedItemPosition(toPosition);
        } else if (fromPosition < currentPosition && toPosition >= currentPosition) { // an item from above moved to or below the selected one, which moves up
            currentPosition -= 1;
            setCurrentSelectedItemPosition(currentPosition);
        } else if (fromPosition > currentPosition && toPosition <= currentPosition) { // items above selected moved down
            currentPosition += 1;
            setCurrentSelectedItemPosition(currentPosition);
        }
        super.notifyItemMoved(fromPosition, toPosition);
    }
}
