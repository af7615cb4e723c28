/*
 * Checks the three home-screen widgets against the shared SensorState: altitude text, gain and
 * loss text, and an analog dial drawn into a bitmap. Widget updates come from the app's own
 * threads, so awaitText and awaitDial poll the views held by the widget manager shadow until the
 * expected text or needle angle appears. configureFeet runs a widget's configure screen the way a
 * host would. The tests then follow unit changes, the app's update broadcast, the values saved at
 * the last exit, and the cleanup of a deleted widget.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.util.UnitConverter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The altitude, gain/loss and analog altimeter widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.SerialAppWidgetManager.class)
public class WidgetTest {

    /**
     * Android's widget host takes updates from any thread, one at a time. Robolectric applies them
     * to the host's views unguarded, so the analog widget's update threads take turns here.
     */
    @Implements(AppWidgetManager.class)
    public static class SerialAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected synchronized void updateAppWidget(int appWidgetId, RemoteViews views) {
            // Delegates unchanged; the lock is the only difference from the base shadow.
            super.updateAppWidget(appWidgetId, views);
        }
    }

    private final Device device = new Device();
    /**
     * Shadow of the app's widget manager; createWidget and getViewFor both go through it.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void widgetsShowTheChosenUnitRefreshOnTheUpdateBroadcastAndOpenMain() throws Exception {
        device.withSensor().tourSeen().startMain();
        for (int i = 0; i < 4; i++) {
            // Four readings at 1001.3 hPa put the altitude, the extremes and the gain into
            // SensorState before any widget is created.
            device.feed(1001.3f);
        }
        int altitude = widgets.createWidget(AltimeterWidgetProvider.class, R.layout.altitude_widget);
        int gainLoss = widgets.createWidget(GainLossWidgetProvider.class, R.layout.gain_loss_widget);
        int analog = widgets.createWidget(AnalogAltimeterWidgetProvider.class, R.layout.analog_altimeter_widget);
        SensorState state = SensorState.getInstance();
        // Texts show the value truncated to whole meters with a unit suffix, and gain carries a
        // leading +.
        awaitText(altitude, R.id.altitude_value, (int) state.sensorAltitude + "m");
        awaitText(gainLoss, R.id.gain_value, "+" + (int) state.altitudeGain + "m");
        awaitDial(analog, "altimeter_meter", state.sensorAltitude);

        // Each widget is switched to feet. The analog one changes its face to altimeter_feet,
        // which is checked after the next update.
        configureFeet(AltimeterAppWidgetConfigure.class, altitude);
        configureFeet(GainLossAppWidgetConfigure.class, gainLoss);
        configureFeet(AnalogAltimeterAppWidgetConfigure.class, analog);
        awaitText(altitude, R.id.altitude_value, feet(state.sensorAltitude));

        // down again: a loss, then the app's update broadcast
        for (int i = 0; i < 4; i++) {
            // Higher pressure means a lower altitude, so this run adds a loss.
            device.feed(1008f);
        }
        // Broadcasts the app's widget update action, and idle() delivers it before the waits
        // below.
        device.app.sendBroadcast(new Intent("org.example.altimeterpro.APPWIDGET_UPDATE"));
        device.idle();
        awaitText(altitude, R.id.altitude_value, feet(state.sensorAltitude));
        assertEquals(feet(state.maxAltitude), text(altitude, R.id.max_value));
        assertEquals(feet(state.minAltitude), text(altitude, R.id.min_value));
        awaitText(gainLoss, R.id.loss_value, "-" + feet(state.altitudeLoss));
        assertEquals("+" + feet(state.altitudeGain), text(gainLoss, R.id.gain_value));
        awaitDial(analog, "altimeter_feet", UnitConverter.toFeet(state.sensorAltitude));

        // Clicking each widget's root view must start Main.
        for (int id : new int[] {altitude, gainLoss, analog}) {
            widgets.getViewFor(id).performClick();
            device.idle();
            assertEquals(Main.class.getName(),
                    shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Picks feet on the widget's configure screen and saves: the host gets OK and the widget id. */
    private void configureFeet(Class<? extends Activity> screen, int id) {
        // Carries the same action and widget id a host passes when a widget is placed.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<? extends Activity> configure = Robolectric.buildActivity(screen, intent).setup();
        ((Spinner) configure.get().findViewById(R.id.altitude_unit_spinner)).setSelection(1);
        configure.get().findViewById(R.id.save_settings).performClick();
        assertTrue(configure.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
        assertEquals(id,
                shadowOf(configure.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    private static String feet(double meters) {
        // Truncates toward zero instead of rounding: 100 m is 328.08 ft and becomes 328ft.
        return (int) UnitConverter.toFeet(meters) + "ft";
    }

    private String text(int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    /** Waits for the widget's update thread to show the text. */
    private void awaitText(int id, int view, String expected) throws InterruptedException {
        device.until(() -> expected.equals(text(id, view)));
        assertEquals(expected, text(id, view));
    }

    /** Waits for the dial drawn with this face, its 100 needle turned 0.36 degree per unit. */
    private void awaitDial(int id, String face, double altitude) throws InterruptedException {
        // Captures the angle recorded after altimeter_needle_100 in the bitmap's drawing
        // description.
        Pattern needle = Pattern.compile("altimeter_needle_100 .*rotate ([-0-9.E]+)\\]");
        String dial = "";
        // Polls up to 500 × 20 ms. The description must name the expected face, and the needle
        // angle must be altitude × 0.36 within 0.01°; for example, 110.89 m gives 39.92°.
        for (int i = 0; i < 500; i++, device.waitMillis(20)) {
            Drawable drawn = ((ImageView) widgets.getViewFor(id).findViewById(R.id.altimeter)).getDrawable();
            // A null drawable means the dial has not been drawn yet, so its description counts as
            // empty.
            dial = drawn == null ? "" : shadowOf(((BitmapDrawable) drawn).getBitmap()).getDescription();
            Matcher m = needle.matcher(dial);
            if (dial.contains("drawable/" + face) && m.find()
                    && Math.abs(Float.parseFloat(m.group(1)) - altitude * 0.36) < 0.01) {
                return;
            }
        }
        // Fails with the last description seen, which shows the face and angle actually drawn.
        throw new AssertionError("dial " + face + " at " + altitude + ": " + dial);
    }

    @Test
    public void withoutTrackingTheWidgetsShowWhatTheLastExitSaved() throws Exception {
        // Only max, gain and loss are saved, and tracking never starts, so the current and minimum
        // altitudes have nothing to show.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("HAS_MAX_ALTITUDE", true)
                .putFloat("MAX_ALTITUDE", 120.7f).putFloat("ALTITUDE_GAIN", 30.4f).putFloat("ALTITUDE_LOSS", 12.9f)
                .commit();
        int altitude = widgets.createWidget(AltimeterWidgetProvider.class, R.layout.altitude_widget);
        int gainLoss = widgets.createWidget(GainLossWidgetProvider.class, R.layout.gain_loss_widget);
        // Saved values are truncated: 120.7 gives 120m, 30.4 gives +30m and 12.9 gives -12m.
        awaitText(altitude, R.id.max_value, "120m");
        // A dash marks a value with nothing saved.
        assertEquals("-", text(altitude, R.id.altitude_value));
        assertEquals("-", text(altitude, R.id.min_value));
        awaitText(gainLoss, R.id.gain_value, "+30m");
        assertEquals("-12m", text(gainLoss, R.id.loss_value));
    }

    @Test
    public void configureWithoutWidgetIdCancelsAndADeletedWidgetForgetsItsUnit() throws Exception {
        // Built without an intent, so there is no widget id to configure.
        ActivityController<GainLossAppWidgetConfigure> unnamed =
                Robolectric.buildActivity(GainLossAppWidgetConfigure.class).setup();
        assertTrue(unnamed.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unnamed.get()).getResultCode());

        int gainLoss = widgets.createWidget(GainLossWidgetProvider.class, R.layout.gain_loss_widget);
        configureFeet(GainLossAppWidgetConfigure.class, gainLoss);
        // A fresh gain shows +0 in the chosen feet.
        awaitText(gainLoss, R.id.gain_value, "+0ft");
        // The delete broadcast goes straight to the provider. After the following update the same
        // widget id shows meters again, so its saved unit was dropped.
        device.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(device.app, GainLossWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, gainLoss));
        device.app.sendBroadcast(new Intent("org.example.altimeterpro.APPWIDGET_UPDATE"));
        device.idle();
        awaitText(gainLoss, R.id.gain_value, "+0m");
    }
}
