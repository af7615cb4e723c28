/*
 * Robolectric tests for the quick tour and the Info dialog. On a first start, Main launches
 * QuickTourActivity, and the test builds that activity from the started intent. swipe() then drags
 * across the pager, and assertPage() checks each page's image, text and indicator. Closing the
 * tour must set QUICKTOUR_SHOWED. The second test checks three things: when the tour has been
 * seen, Main starts nothing; Help starts the tour again; and Info shows a dialog that its button
 * closes.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

/** The quick tour, from the first start and the Help menu, and the Info dialog. */
@RunWith(RobolectricTestRunner.class)
public class QuickTourTest {

    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void firstStartOpensTenPagesThatASwipeTurns() {
        // Without tourSeen, Main starts the tour by itself, so the next started activity is the
        // tour.
        Main main = device.withSensor().startMain();
        ActivityController<QuickTourActivity> tour = Robolectric.buildActivity(QuickTourActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        View pager = tour.get().findViewById(R.id.pager);
        assertPage(tour.get(), 0);
        // Nine leftward swipes walk pages 1 to 9. The single rightward swipe after them returns to
        // page 8.
        for (int page = 1; page < 10; page++) {
            swipe(pager, -1);
            assertPage(tour.get(), page);
        }
        swipe(pager, 1);
        assertPage(tour.get(), 8);
        // The flag is read only after the tour has been paused, stopped and destroyed.
        tour.pause().stop().destroy();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("QUICKTOUR_SHOWED", false));
    }

    /** The page's image and text are shown, and the indicator draws ten circles, this one filled. */
    private void assertPage(QuickTourActivity tour, int position) {
        ImageView image = tour.findViewById(R.id.help_image);
        // Resource ids are compared through the shadow, because the drawable alone does not tell
        // which resource it came from.
        assertEquals(QuickTourActivity.pageImages[position], shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(tour.getString(QuickTourActivity.pageTitles[position]),
                ((TextView) tour.findViewById(R.id.help_text)).getText().toString());
        // The bitmap only gives the indicator a surface to draw on. The shadow canvas records
        // every circle drawn, along with its paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 40, Bitmap.Config.ARGB_8888));
        tour.findViewById(R.id.indicator).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(10, drawn.getCirclePaintHistoryCount());
        for (int i = 0; i < 10; i++) {
            // Exactly the circle at the current position must use a FILL paint, and every other
            // circle a different style.
            assertEquals(i == position, drawn.getDrawnCircle(i).paint.getStyle() == Paint.Style.FILL);
        }
    }

    /** A finger dragged across most of the pager: -1 to the left (next page), 1 to the right. */
    private void swipe(View pager, int direction) {
        float width = pager.getWidth();
        // A left swipe runs from 90% of the width to 10%, and a right swipe does the reverse. With
        // a width of 400 px, a left swipe goes from 360 to 40.
        float from = width * (direction < 0 ? 0.9f : 0.1f);
        float to = width - from;
        float y = pager.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        // A move at the midpoint, then one at the end, 100 ms apart, gives the pager a drag with
        // speed and distance before the finger lifts.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, to, y, 0));
        // The finger lifts at the last move's time and place, so no further distance is added.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, to, y, 0));
        // Idling lets the pager finish settling on its new page before the page is checked.
        device.idle();
    }

    @Test
    public void helpReopensTheTourAndInfoShowsTheDialog() {
        Main main = device.withSensor().tourSeen().startMain();
        // With the tour already seen, Main starts no activity at launch.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.menu_item_help);
        assertEquals(QuickTourActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.menu_item_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(main.getString(R.string.copy_line),
                ((TextView) info.findViewById(R.id.info_label)).getText().toString());
        // The dialog's own button closes it.
        info.findViewById(R.id.info_button).performClick();
        assertFalse(info.isShowing());
    }
}
