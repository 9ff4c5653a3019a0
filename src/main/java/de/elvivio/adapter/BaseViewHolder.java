package de.elvivio.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Diese Klasse kann als BaseViewHolder für RecyclerAdapter verwendet werden.
 *
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

    /**
     * item click listener
     */
    private OnItemClickListener<T> itemClickListener;

    /**
     * the item this holder is bound to
     */
    private T item;

    /**
     * long click listener
     */
    private OnItemLongClickListener<T> longClickListener;

    /**
     * Erzeugt ein neuen Holder
     * @param itemView {@link View}
     */
    public BaseViewHolder(View itemView) {
        // The holder listens on its own item view and forwards to whichever listener the adapter
        // set at bind time.
        super(itemView);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        OnItemClickListener<T> listener = getItemClickListener();
        // Before the first bind no listener is set and the click is ignored.
        if(listener != null){
            listener.onItemClick(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        OnItemLongClickListener<T> listener = getLongClickListener();
        if(listener != null){
            return listener.onItemLongClick(this);
        }
        // Without a listener the long press is reported as not consumed.
        return false;
    }

    /**
     * Binds the item to this holder
     * @param item
     */
    public void bindToItem(T item){
        // May be null when the adapter has no item for the position.
        this.item = item;
    }

    /**
     * Setzt Listener für Klick
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener<T> listener)
    {
        this.itemClickListener = listener;
    }

    /**
     * Setzt Listener für langen Klick
     * @param listener
     */
    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener)
    {
        this.longClickListener = listener;
    }

    /**
     * Setzt Listener für Klicks auf die View mit der gegebenen id innerhalb des Items
     * @param viewId
     * @param listener
     */
    public void setOnItemViewClickListener(int viewId, final PrivateOnItemViewClickListener<T> listener)
    {
        // Throws NullPointerException if viewId is not in this item view. Each call replaces the
        // child's earlier click listener, so a child has exactly one. The holder itself is passed
        // so the receiver can read its position and item.
        itemView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemViewClick(BaseViewHolder.this, v);
            }
        });
    }

    /**
     * @return Gibt den OnItemClickListener
     */
    public OnItemClickListener<T> getItemClickListener()
    {
        return itemClickListener;
    }

    /**
     * @return Gibt den OnItemLongClickListener
     */
    public OnItemLongClickListener<T> getLongClickListener()
    {
        return longClickListener;
    }

    /**
     * Returns the item this holder is bound to
     * @return
     */
    public T getItem(){
        return item;
    }


    /**
     * OnClick Listener für BaseViewHolder
     */
    public interface OnItemClickListener<T>
    {
        public void onItemClick(BaseViewHolder<T> holder);
    }

    /**
     * OnLongClick Listener für BaseViewHolder
     */
    public interface OnItemLongClickListener<T>
    {
        public boolean onItemLongClick(BaseViewHolder<T> holder);
    }

    /**
     * Interner Listener für Klicks auf eine View innerhalb eines Items
     */
    interface PrivateOnItemViewClickListener<T>
    {
        public void onItemViewClick(BaseViewHolder<T> holder, View v);
    }

    /**
     * Listener für Klicks auf eine View innerhalb eines Items im RecyclerView
     */
    public interface OnItemViewClickListener<T>
    {
        void onItemViewClick(BaseRecyclerAdapter<T> adapter, BaseViewHolder<T> holder, View v);
    }
}
