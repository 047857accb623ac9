/*
 * Measures AspectRatioImageView holding a 200 by 100 drawable under different attributes: fitting
 * the 2:1 ratio inside both limits, scaling one side from the other, and narrowing the offered
 * width to a fraction of a referenced ancestor's width when that ancestor is found.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * adjustBy is always set, while widthRatio comes paired with referenceView naming the recycler
     * id. With reference, the view sits two levels under a 400 by 400 FrameLayout with that id, so
     * the reference is its grandparent, not its parent.
     */
    private AspectRatioImageView view(String adjustBy, String widthRatio, boolean reference) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustBy, adjustBy);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/recycler");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200 by 100 drawable gives a width-to-height ratio of 2.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (reference) {
            FrameLayout outer = new FrameLayout(activity);
            outer.setId(R.id.recycler);
            outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
            FrameLayout inner = new FrameLayout(activity);
            outer.addView(inner);
            inner.addView(view);
        }
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST on both sides lets the view choose any size up to these limits.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizedByWidthAndHeightFitsInsideBoth() {
        AspectRatioImageView view = view("width|height", null, false);
        // Offered 300 by 300: width 300 keeps 2:1 at height 300 / 2 = 150, and both fit.
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void sizedByOneSideScalesTheOther() {
        AspectRatioImageView byWidth = view("width", null, false);
        // Width fixed at 300 gives height 300 / 2 = 150, well under the 1000 allowed.
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", null, false);
        // Height fixed at 60 gives width 60 * 2 = 120.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(60, byHeight.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorShrinksTheBounds() {
        // The ancestor is 400 wide; a width ratio of 0.5 leaves 200 of the 300 on offer.
        AspectRatioImageView view = view("width|height", "0.5", true);
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void referenceMissingFromTheAncestorsUpToTheWindowLeavesTheBounds() {
        AspectRatioImageView view = view("width|height", "0.5", false);
        // Attached to the window with no ancestor carrying the id, the search finds nothing and
        // the full 300 stands.
        activity.setContentView(view);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
