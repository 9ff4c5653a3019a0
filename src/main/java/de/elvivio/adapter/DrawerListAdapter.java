package de.elvivio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.elvivio.app.FontManager;
import de.elvivio.view.ViewUtils;

/**
 * Adapter for defining a listview inside the drawer,
 * e.g. your application's main navigation
 */
@Deprecated
public class DrawerListAdapter extends ArrayAdapter<DrawerItem>
{
    private static final String TAG = DrawerListAdapter.class.getName();
    /**
     * -1 means no row is selected, since no position matches it.
     */
    private int mSelectedPos = -1;
    private LayoutInflater mInflater;
    private int mResourceId;
    private int mTitleId;
    private int mSubTitleId;
    private int mIconId;
    private int mCheckId;


    /**
     * Constructor for library style usage where the IDs of the item's views
     * are specified by the application.
     *
     * @param context    The current context.
     * @param resource   The resource ID for a layout file containing a layout
     *                   to use when instantiating views.
     * @param textViewResourceId The ids of the item's views, in this order:
     *                      the TextView for the title (required),
     *                      the subtitle, the icon and the checkbox.
     *                      Optional ids that are missing or 0 are not used.
     */
    public DrawerListAdapter(Context context, int resource, int... textViewResourceId) {
        // The resource is kept for inflateView. The superclass is given no text view id.
        super(context, resource);
        mResourceId = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // set ids for ui elements
        mTitleId = textViewResourceId[0];
        // At least one id is required. Optional ids beyond those given stay 0, which disables the
        // matching view.
        mSubTitleId = textViewResourceId.length > 1 ? textViewResourceId[1] : 0;
        mIconId = textViewResourceId.length > 2 ? textViewResourceId[2] : 0;
        mCheckId = textViewResourceId.length > 3 ? textViewResourceId[3] : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Fonts are overridden only on newly inflated rows, because a recycled convertView already
        // had them applied.
        if (convertView == null) {
            convertView = inflateView(position, parent);
            FontManager.getInstance().overrideFonts(convertView.getContext(), convertView);
        }
        fillView(getItem(position), isPositionSelected(position), convertView);

        return convertView;
    }


    /**
     * Method for inflating a view from the supplied layout id.
     * This method should be overridden by implementations relying on a
     * particular layout.
     * @param position      The position of the item within the adapter's
     *                      data set.
     * @param parent        The parent that this view will eventually be
     *                      attached to.
     * @return              The layout view to be used.
     */
    protected View inflateView(int position, ViewGroup parent) {
        return mInflater.inflate(mResourceId, parent, false);
    }


    /**
     * Fill the list item view with the corresponding adapter contents.
     * This method should be overridden by implementations relying on a particular layout.
     *
     * @param item          The drawer adapter item whose contents should be put into the view
     * @param isSelected    Bool indicating whether the view is selected.
     * @param view          The valid {@link View} whose contents should be set.
     */
    protected void fillView(DrawerItem item, boolean isSelected, View view) {

        TextView titleView = getItemTitleView(view);
        TextView subTitleView = getItemSubTitleView(view);
        ImageView iconView = getItemIconView(view);
        View checkView = getItemCheckView(view);

        if (titleView != null) {
            titleView.setText(item.getTitle());
            // Without a separate icon view, the icon is drawn at the start of the title instead.
            if (iconView == null) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
            }
        }
        if (subTitleView != null) {
            // The subtitle shows only on the selected row, and only when it is non-empty.
            if (!TextUtils.isEmpty(item.getSubTitle()) && isSelected) {
                subTitleView.setText(item.getSubTitle());
                subTitleView.setVisibility(View.VISIBLE);
            } else {
                subTitleView.setVisibility(View.GONE);
            }
        }
        if (iconView != null) {
            iconView.setImageResource(item.getIconResId());
        }
        if (checkView != null) {
            // INVISIBLE rather than GONE keeps the check's space, so the row layout does not shift
            // when the selection changes.
            checkView.setVisibility(isSelected ? View.VISIBLE:View.INVISIBLE);
        }

        // child views are enabled only for items that are not selected
        ViewUtils.runOnChildViews(view, new ViewUtils.ViewRunnable() {
            @Override
            public void run(View view, Object... args) {
                view.setEnabled((Boolean) args[0]);
            }
        }, !isSelected);

    }

    /**
     * Fetches the title {@link TextView}
     *
     * @param view The view in which the title resides
     * @return The {@link TextView} containing the title, or null if none
     */
    protected TextView getItemTitleView(View view) {
        // With a title id of 0 the whole row must be the TextView. A wrong view type surfaces as
        // IllegalStateException with the cast failure as its cause.
        try {
            // If no resource specified, view must be a TextView
            return mTitleId == 0 ? (TextView) view : (TextView) view.findViewById(mTitleId);
        } catch (ClassCastException e) {
            Log.e(TAG, "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "" + getClass().getName() + " requires the resource ID to be a TextView", e);
        }
    }

    /**
     * Fetches the icon {@link ImageView}
     *
     * @param view The view in which the icon resides
     * @return The {@link ImageView} containing the icon, or null if none
     */
    protected ImageView getItemIconView(View view) {
        try {
            // A title id of 0 disables all optional views, because the row is then a bare
            // TextView.
            return (mTitleId == 0 || mIconId == 0) ? null : (ImageView) view.findViewById(mIconId);
        } catch (ClassCastException e) {
            Log.e(TAG, "You must supply a resource ID for an ImageView");
            throw new IllegalStateException(
                    "" + getClass().getName() + " requires the resource ID to be an ImageView", e);
        }
    }

    /**
     * Fetches the subtitle {@link TextView}
     *
     * @param view The view in which the subtitle resides
     * @return The {@link TextView} containing the subtitle, or null if none
     */
    protected TextView getItemSubTitleView(View view) {
        try {
            return (mTitleId == 0 || mSubTitleId == 0) ? null : (TextView) view.findViewById(mSubTitleId);
        } catch (ClassCastException e) {
            Log.e(TAG, "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "" + getClass().getName() + " requires the resource ID to be a TextView", e);
        }
    }

    /**
     * Fetches the checkbox {@link View}. This can be either a Checkbox, Spinner or ImageButton.
     * The implementation of this method should take care of its own casts to a specific View-Type.
     *
     * @param view The view in which the spinner resides
     * @return The View containing the interactions, or null if none
     */
    protected View getItemCheckView(View view) {
        // Returned without a cast, so any view type fits here.
        return (mTitleId == 0 || mCheckId == 0) ? null : view.findViewById(mCheckId);
    }

    public boolean isPositionSelected(int position)
    {
        // While the selection is -1, no row counts as selected.
        return getSelected() == position;
    }

    public void setSelected(int position)
    {
        mSelectedPos = position;
        // A full refresh, because both the old and the new selected row change their subtitle,
        // check and enabled state.
        notifyDataSetChanged();
    }

    public int getSelected()
    {
        return mSelectedPos;
    }
}
