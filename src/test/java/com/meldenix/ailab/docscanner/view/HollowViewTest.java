/*
 * Checks the window that HollowView leaves in its shade on a 1000 x 1500 layout: where the window
 * sits for each orientation, and that every draw style paints shade outside it and leaves it
 * clear.
 */
package com.meldenix.ailab.docscanner.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import com.meldenix.ailab.docscanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HollowViewTest {

    /**
     * Measures with EXACTLY specs and lays out, so the view has its full size before getRect or
     * draw.
     */
    private static HollowView laidOut(int orientation, int drawStyle) {
        HollowView view = new HollowView(RuntimeEnvironment.getApplication());
        view.setOrientation(orientation);
        view.setDrawStyle(drawStyle);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1500);
        return view;
    }

    @Test
    public void windowGeometryFollowsTheOrientation() {
        RectF vertical = laidOut(HollowView.VERTICAL, HollowView.DRAW_TYPE_RECT).getRect();
        // Vertical window: 640 wide and 640 / 0.68 (about 941.2) tall, so its bottom is about
        // 1271.2.
        assertEquals(new RectF(180, 330, 820, 330 + 640 / 0.68f).toString(), vertical.toString());
        RectF horizontal = laidOut(HollowView.HORIZONTAL, HollowView.DRAW_TYPE_RECT).getRect();
        assertEquals(83, horizontal.left, 0.01);
        assertEquals(430, horizontal.top, 0.01);
        assertEquals(917, horizontal.right, 0.01);
        // Horizontal window: 834 wide and 834 x 0.68 (about 567.1) tall, so its bottom is about
        // 997.1.
        assertEquals(430 + 834 * 0.68f, horizontal.bottom, 0.01);
    }

    @Test
    public void shadeCoversAllButTheWindow() {
        for (int style : new int[]{HollowView.DRAW_TYPE_RECT, HollowView.DRAW_TYPE_ROUND_RECT, HollowView.DRAW_TYPE_CIRCLE}) {
            HollowView view = laidOut(HollowView.HORIZONTAL, style);
            Bitmap bitmap = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            int shade = view.getResources().getColor(R.color.shade);
            // (10, 10) lies above and left of the window, and (500, 1400) lies below its bottom of
            // about 997.
            assertEquals(shade, bitmap.getPixel(10, 10));
            assertEquals(shade, bitmap.getPixel(500, 1400));
            // (500, 700) lies inside the horizontal window, which spans x 83..917 and y 430..997.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(500, 700));
        }
    }
}
