/*
 * Robolectric tests of AspectRatioImageView's measuring. The view helper builds the view from an
 * attribute set, adding the ancestor id and width ratio only when an ancestor is named. It gives
 * the view a 200x100 bitmap drawable, so the intrinsic size is 2:1. One test fixes the height and
 * checks that the width follows the drawable. The other checks that a named ancestor caps the size
 * by a fraction of its width, and that an ancestor not found leaves the size uncapped.
 */
package com.ralreria.Jannine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, adjust);
        if (parentId != null) {
            builder.addAttribute(R.attr.ratioParent, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Setting the target density to the display's keeps the intrinsic size at the bitmap's 200
        // by 100 pixels instead of scaling it.
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void widthFollowsTheFixedHeightByTheDrawableRatio() {
        AspectRatioImageView view = view("height", null, null);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(150, view.getMeasuredHeight());
        // A height of 150 at the drawable's 200/100 ratio gives 300 wide, within the 1000 limit.
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void ancestorCapsTheSizeByItsRatio() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("width|height", "@android:id/content", "0.5");
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // A ratio of 0.5 of the ancestor's 400 width caps the width at 200, and the 2:1 drawable
        // then gives a height of 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // In a window with no such ancestor, the walk ends at the window's root, uncapped.
        AspectRatioImageView shown = view("width|height", "@android:id/list", "0.5");
        // setContentView places the view under the window's root, whose ancestors include no view
        // with the list id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        shown.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Uncapped, the width takes the whole 1000 allowed by AT_MOST.
        assertEquals(1000, shown.getMeasuredWidth());
    }
}
