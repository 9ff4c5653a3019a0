/*
 * Robolectric tests open each of three picture books from the launcher menu, going through a
 * preview screen into a ViewPager of pages. They page forward to the end, check the end text, and
 * page back one step. A second test checks where the first page's text box sits relative to the
 * pager height. Two helpers support the checks: one finds the visible page by its left edge, and
 * one reads the global layout listener count of the pager's ViewTreeObserver through reflection.
 */
package de.drarilia.kinder.games;

import static de.drarilia.kinder.GameFlow.currentFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.drarilia.kinder.AppStart;
import de.drarilia.kinder.GameFlow;
import de.drarilia.kinder.R;
import de.drarilia.kinder.app.GameContainerActivity;
import de.drarilia.kinder.games.pixi.Pixi1GameFragment;
import de.drarilia.kinder.games.pixi.Pixi2GameFragment;
import de.drarilia.kinder.games.pixi.Pixi3GameFragment;
import de.drarilia.kinder.preview.PixiPreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.SCREEN)
public class PixiBooksTest {

    @Test
    public void eachBookOpensFromTheMenuAndPagesToItsEndAndBack() throws Exception {
        Activity menu = AppStart.startLauncherActivity().get();
        // The two arrays run parallel to the order of the children in container_pixi: child 0
        // opens Pixi3GameFragment with 15 pages, and children 1 and 2 open Pixi1 and Pixi2 with 8
        // pages each.
        Class<?>[] books = {Pixi3GameFragment.class, Pixi1GameFragment.class, Pixi2GameFragment.class};
        int[] pages = {15, 8, 8};
        for (int b = 0; b < books.length; b++) {
            ((ViewGroup) menu.findViewById(R.id.container_pixi)).getChildAt(b).performClick();
            GameContainerActivity preview = GameFlow.startNext(menu).get();
            assertTrue(currentFragment(preview) instanceof PixiPreviewFragment);
            assertEquals("Bilderbuch", ((TextView) preview.findViewById(R.id.toolbar_title)).getText().toString());
            TextView start = preview.findViewById(R.id.button_startGame);
            assertEquals("Buch öffnen", start.getText().toString());
            start.performClick();
            GameContainerActivity book = GameFlow.startNext(preview).get();
            assertTrue(books[b].isInstance(currentFragment(book)));
            // Lets 100 ms of looper time pass so the pager has laid out its pages before the
            // adapter and the children are read.
            GameFlow.idleFor(100);

            ViewPager pager = book.findViewById(R.id.pager);
            assertEquals(pages[b], pager.getAdapter().getCount());
            assertEquals(0, pager.getCurrentItem());
            // Baseline taken on the first page, so the check after paging measures only the
            // change.
            int listeners = layoutListeners(pager);
            // p counts the expected item after each right click. For 8 pages, seven clicks move
            // from item 0 to item 7, and the end text must stay hidden on every page before the
            // last.
            for (int p = 1; p < pages[b]; p++) {
                assertEquals(View.INVISIBLE, endText(pager).getVisibility());
                book.findViewById(R.id.right).performClick();
                // Gives the page change started by the click 700 ms of looper time before the
                // current item is read.
                GameFlow.idleFor(700);
                assertEquals(p, pager.getCurrentItem());
            }
            assertEquals(View.VISIBLE, endText(pager).getVisibility());
            book.findViewById(R.id.left).performClick();
            GameFlow.idleFor(700);
            // One left click from the last item: with 8 pages that is item 6.
            assertEquals(pages[b] - 2, pager.getCurrentItem());
            // One text box listener for each page the pager holds: two at the start, three now.
            assertEquals(listeners + 1, layoutListeners(pager));

            // Only the book activity finishes, so the next loop pass clicks the next child on the
            // same menu activity.
            book.findViewById(R.id.toolbar_close).performClick();
            assertTrue(book.isFinishing());
        }
    }

    @Test
    public void textBoxFollowsThePageFractions() {
        Activity menu = AppStart.startLauncherActivity().get();
        ((ViewGroup) menu.findViewById(R.id.container_pixi)).getChildAt(1).performClick();
        GameContainerActivity preview = GameFlow.startNext(menu).get();
        preview.findViewById(R.id.button_startGame).performClick();
        GameContainerActivity book = GameFlow.startNext(preview).get();
        GameFlow.idleFor(100);
        ViewPager pager = book.findViewById(R.id.pager);
        // Every expected value comes from h. With h = 1000, the box is 100 high, 850 from the top,
        // and 1000 * 375 / 623 = 601 wide.
        int h = pager.getHeight();
        // Page 1 of the first book: text 0.1 of the height high, 0.85 down, width by the page's
        // 375:623 ratio.
        TextView text = currentPage(pager).findViewById(R.id.text);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        assertEquals((int) (0.1 * h), params.height);
        assertEquals((int) (0.85 * h), params.topMargin);
        // The multiplication runs before the integer division, so the width is truncated once, as
        // the layout is expected to do.
        assertEquals(h * 375 / 623, params.width);
        assertEquals("Buch 1", text.getText().toString());
    }

    /**
     * The page at the pager's current item (pages lie side by side, one pager width each).
     */
    private static View currentPage(ViewPager pager) {
        // Neighbouring pages the pager keeps are also children, so the page is picked by position
        // rather than by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return page;
            }
        }
        // Reached when no child starts at the current item's offset, for example before the pager
        // has laid out.
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    /**
     * The field is private in ViewTreeObserver, so both the field and size() on its runtime class
     * are reached through reflection.
     */
    private static int layoutListeners(View view) throws Exception {
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(view.getViewTreeObserver());
        Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(listeners);
    }

    private static View endText(ViewPager pager) {
        // Searches only the current page, so an end text on a kept neighbour page does not affect
        // the visibility checks.
        return currentPage(pager).findViewById(R.id.end_text);
    }
}
