/*
 * Runs the adapter helpers under Robolectric. A RecyclerView adapter binds rows, hands row clicks,
 * long clicks and child-view clicks to separate listeners, and keeps a selected item whose
 * position follows inserts, removals and moves. A list wrapper reports each change through one
 * matching notify hook. A drawer ListView adapter shows the subtitle and check mark only on the
 * selected row. Rows are built in code with generated ids, and views are measured and laid out by
 * hand so the bound children can be read back.
 */
package de.elvivio.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Generated once for the class, so the row builder and setOnItemViewClickListener use the same
     * id without a layout resource.
     */
    private static final int BUTTON_ID = View.generateViewId();

    /**
     * A caller's adapter: each row is a TextView with the item and a small button.
     */
    static class NamesAdapter extends BaseRecyclerAdapter<String> {
        NamesAdapter(List<String> names) {
            super(names);
        }

        @Override
        public View inflateItemView(int viewType, ViewGroup parent) {
            // fillItemView reads child 0 as the text. The sized child carries BUTTON_ID. The fixed
            // 60 px height lets every row fit into the 800 px list.
            LinearLayout row = new LinearLayout(parent.getContext());
            row.addView(new TextView(parent.getContext()));
            View button = new View(parent.getContext());
            button.setId(BUTTON_ID);
            row.addView(button, 40, 40);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
            return row;
        }

        @Override
        public void fillItemView(BaseViewHolder<String> holder) {
            ((TextView) ((ViewGroup) holder.itemView).getChildAt(0)).setText(holder.getItem());
            // Activation mirrors the adapter's selection, so a row only shows as selected when it
            // is bound.
            holder.itemView.setActivated(isItemSelected(holder.getAdapterPosition()));
        }
    }

    private static RecyclerView showIn(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 800));
        layout(list);
        return list;
    }

    /**
     * Exact 400 by 800 specs keep the result independent of the window. Idling the main looper
     * then runs any posted work before the caller asserts.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recyclerAdapterShowsRowsAndHandsClicksToItsListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NamesAdapter adapter = new NamesAdapter(new ArrayList<>(Arrays.asList("Anna", "Ben", "Clara")));
        List<String> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(holder -> clicked.add("click " + holder.getItem()));
        adapter.setOnItemLongClickListener(holder -> clicked.add("long " + holder.getItem()));
        adapter.setOnItemViewClickListener(BUTTON_ID, (a, holder, v) -> clicked.add("button " + holder.getItem()));
        RecyclerView list = showIn(activity, adapter);

        assertEquals(3, list.getChildCount());
        assertEquals("Ben", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString());
        list.getChildAt(1).performClick();
        list.getChildAt(2).performLongClick();
        list.getChildAt(0).findViewById(BUTTON_ID).performClick();
        // Each gesture reached only its own listener: the button click on row 0 was not also
        // counted as a click on that row.
        assertEquals(Arrays.asList("click Ben", "long Clara", "button Anna"), clicked);
        // The plain click on row 1 made that item the selection, and the later long click and
        // button click left it there.
        assertEquals("Ben", adapter.getCurrentSelectedItem());
        // Because the activated state is set in fillItemView, it is read only after another layout
        // pass has bound the rows again.
        layout(list);
        assertTrue(list.getChildAt(1).isActivated());
    }

    @Test
    public void selectionStaysOnTheSameItemWhenRowsAreInsertedRemovedOrMoved() {
        NamesAdapter adapter = new NamesAdapter(new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E")));
        // C is selected at position 2. The test edits the list from getDataSet directly and then
        // reports each edit through the matching notify call.
        adapter.selectItem(2);
        List<String> data = adapter.getDataSet();

        data.add(0, "X");
        // Inserting at 0 gives [X, A, B, C, D, E]. The insert is at or before the selection, so
        // the selection shifts from 2 to 3.
        adapter.notifyItemInsertedAndAdjustSelectedPosition(0);
        assertEquals("C", adapter.getCurrentSelectedItem());
        data.remove(1);
        // Removing A at 1 gives [X, B, C, D, E]. Index 1 lies before the selection, so it drops
        // from 3 back to 2.
        adapter.notifyItemRemovedAndAdjustSelectedPosition(1);
        assertEquals("C", adapter.getCurrentSelectedItem());

        // [X, B, C, D, E]: C selected at 2. Moving X behind C, onto C's place, moves C up.
        data.add(2, data.remove(0));
        adapter.notifyItemMovedAndAdjustSelectedPosition(0, 2);
        assertEquals("C", adapter.getCurrentSelectedItem());
        // Moving E in front of C moves C down.
        data.add(1, data.remove(4));
        // [B, C, X, D, E] becomes [B, E, C, X, D]. E passes from 4 to 1, across C, so C goes from
        // 1 to 2.
        adapter.notifyItemMovedAndAdjustSelectedPosition(4, 1);
        assertEquals("C", adapter.getCurrentSelectedItem());
        // Moving C itself.
        int from = data.indexOf("C");
        data.add(0, data.remove(from));
        // C sits at 2 here, so the selection must follow it to the target 0.
        adapter.notifyItemMovedAndAdjustSelectedPosition(from, 0);
        assertEquals("C", adapter.getCurrentSelectedItem());
    }

    @Test
    public void dataSetCallsTheMatchingNotifyHookForEachChange() {
        List<String> calls = new ArrayList<>();
        // Only the notify hooks are overridden, so calls records which hook each list operation
        // uses and with what position and count.
        AdapterDataSet<String> set = new AdapterDataSet<String>(new ArrayList<>()) {
            protected void onNotifyItemChanged(int p) { calls.add("changed " + p); }
            protected void onNotifyItemInserted(int p) { calls.add("inserted " + p); }
            protected void onNotifyItemRemoved(int p) { calls.add("removed " + p); }
            protected void onNotifyItemRangeChanged(int p, int n) { calls.add("rangeChanged " + p + "+" + n); }
            protected void onNotifyItemRangeInserted(int p, int n) { calls.add("rangeInserted " + p + "+" + n); }
            protected void onNotifyItemRangeRemoved(int p, int n) { calls.add("rangeRemoved " + p + "+" + n); }
        };
        set.add("a");
        set.addAll(Arrays.asList("b", "c"));
        set.set(1, "B");
        set.move(0, 2);
        set.remove("c");
        set.replaceAll(Arrays.asList("x", "y", "z", "w"));
        set.replaceAll(Arrays.asList("q"));
        set.clear();
        // Trace: add gives inserted 0; addAll after one item gives rangeInserted 1+2; set gives
        // changed 1. move(0, 2) comes as removed 0 then inserted 2, leaving [B, c, a], and remove
        // of c is removed 1. replaceAll from 2 to 4 items changes the shared 0+2 and inserts 2+2;
        // from 4 to 1 it changes 0+1 and removes 1+3. clear removes 0+1.
        assertEquals(Arrays.asList("inserted 0", "rangeInserted 1+2", "changed 1", "removed 0", "inserted 2",
                "removed 1", "rangeChanged 0+2", "rangeInserted 2+2", "rangeChanged 0+1", "rangeRemoved 1+3",
                "rangeRemoved 0+1"), calls);
        assertTrue(set.isEmpty());
    }

    @Test
    public void drawerShowsTitleIconAndOnTheSelectedRowSubtitleAndCheck() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int title = View.generateViewId(), subtitle = View.generateViewId(), icon = View.generateViewId(), check = View.generateViewId();
        // inflateView is overridden to build each row in code from the four generated ids, which
        // the adapter then uses to find the views it fills.
        DrawerListAdapter adapter = new DrawerListAdapter(activity, 0, title, subtitle, icon, check) {
            @Override
            protected View inflateView(int position, ViewGroup parent) {
                Context context = parent.getContext();
                FrameLayout row = new FrameLayout(context);
                for (int id : new int[]{title, subtitle}) {
                    TextView text = new TextView(context);
                    text.setId(id);
                    row.addView(text);
                }
                ImageView image = new ImageView(context);
                image.setId(icon);
                row.addView(image);
                View mark = new View(context);
                mark.setId(check);
                row.addView(mark);
                return row;
            }
        };
        adapter.add(new DrawerItem("Start", "Übersicht", android.R.drawable.ic_menu_info_details));
        adapter.add(new DrawerItem("Spiele", "Alle Spiele", android.R.drawable.ic_menu_gallery));
        adapter.setSelected(1);
        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);

        // With no view to reuse, each call builds and fills a new row.
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        assertEquals("Start", ((TextView) first.findViewById(title)).getText().toString());
        assertTrue(((ImageView) first.findViewById(icon)).getDrawable() != null);
        assertEquals(View.GONE, first.findViewById(subtitle).getVisibility());
        // The unselected row drops its subtitle from the layout as GONE, but only hides its check
        // as INVISIBLE, so the check's space stays.
        assertEquals(View.INVISIBLE, first.findViewById(check).getVisibility());
        assertEquals("Alle Spiele", ((TextView) second.findViewById(subtitle)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(check).getVisibility());
        assertFalse(second.findViewById(title).isEnabled());
    }
}
