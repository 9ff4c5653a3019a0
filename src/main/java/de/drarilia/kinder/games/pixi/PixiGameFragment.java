/*
 * Runs picture-book games in which each subclass supplies an array of PixiPage entries. The
 * fragment inflates a pager layout, gives it an adapter that builds one page view per entry, adds
 * a depth-style page transformer, and wires the left and right buttons to step one page at a time.
 * When the use_pixi_books_texts resource is true, each page's text box is sized and placed in
 * proportion to the pager height on every layout pass, and the last page also shows an end text.
 */
package de.drarilia.kinder.games.pixi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.drarilia.kinder.R;
import de.drarilia.kinder.games.GameFragment;

public abstract class PixiGameFragment extends GameFragment {
    abstract PixiPage[] getPages();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // White fills the area around and behind the pages, including while a page fades and
        // shrinks during a swipe.
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    protected View createGameView() {
        // Inflated without a parent, so the layout is attached by the caller.
        return wrappedInflater.inflate(R.layout.pixi_pager, null, false);
    }

    @Override
    protected void prepareAndStartGame() {
        final ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PixiPagerAdapter());
        // Passing true draws the pages in reverse order, so the page sliding in from the left is
        // drawn above the right page, which fades and shrinks behind it.
        pager.setPageTransformer(true, new DepthPageTransformer());
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps the index, so pressing left on the first page or right on the
                // last page leaves the pager where it is.
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            }
        });
        findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
    }

    private class PixiPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return getPages().length;
        }

        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, int position) {
            // Inflated without a parent and added to the container only at the end, so destroyItem
            // can remove it again.
            View view = wrappedInflater.inflate(R.layout.pixi, null, false);
            final PixiPage pixiPage = getPages()[position];
            ((ImageView) view.findViewById(R.id.image)).setImageResource(pixiPage.imageResId);
            final TextView text = view.findViewById(R.id.text);
            final TextView endText = view.findViewById(R.id.end_text);
            // When this flag is false, no text is set, no layout listener is added and the end
            // text stays hidden.
            boolean showTexts = getResources().getBoolean(R.bool.use_pixi_books_texts);
            if (showTexts) {
                // Runs on every layout pass of the container while the page is in it, so text boxes
                // follow the current pager height.
                container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A page the pager has destroyed drops its listener.
                        if (view.getParent() == null) {
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            return;
                        }
                        int h = container.getHeight();
                        if (h == 0)
                            return;
                        // page width derived from the book's 375:623 aspect ratio
                        int w = h * 375 / 623;
                        // With h=623, w is 375; a textHeight of 0.45 gives a box 280 px tall, and
                        // a textY of 0.85 gives a top margin of 529 px.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, (int) (pixiPage.textHeight * h));
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params.topMargin = (int) (pixiPage.textY * h);
                        text.setLayoutParams(params);
                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        // The end text is placed on its own, centred horizontally at 20% of the
                        // pager height, whatever the page's settings.
                        params.topMargin = (int) (0.2 * h);
                        endText.setLayoutParams(params);
                    }
                });
                // A text resource of 0 means no text, and the TextView keeps whatever the layout
                // gives it.
                if (pixiPage.textResId != 0)
                    text.setText(pixiPage.textResId);
                text.setTextAlignment(pixiPage.textAlignment);
                // A colour of 0 falls back to blue01.
                text.setTextColor(getResources().getColor(pixiPage.textColor == 0 ? R.color.blue01 : pixiPage.textColor));
            }
            // INVISIBLE rather than GONE keeps the end text's space in the layout.
            endText.setVisibility(position == getCount() - 1 && showTexts ? View.VISIBLE : View.INVISIBLE);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added; the object here is that same view.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its own view, so identity comparison is enough.
            return view == object;
        }
    }

    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets the values a page may still carry from an earlier pass on the right-hand
                // side, once it becomes current or moves left.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5 the alpha is 0.5, the translation is -0.5 times the page width
                // and the scale is 0.75 + 0.25*0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
