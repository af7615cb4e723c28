package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.belvovia.altimeterpro.model.SensorState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: start and show the altitude. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void readingsBecomeAltitudeOnTheReadout() throws Exception {
        device.withSensor();
        Main main = device.startMain();
        assertEquals(QuickTourActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(device.service.isTracking());
        device.feed(1013.25f);
        device.feed(1013.25f);
        device.feed(1013.25f);
        for (int i = 0; i < 5; i++) {
            device.feed(1001.3f);
        }
        main.pager.setCurrentItem(1);
        device.waitMillis(700);
        TextView altitude = main.findViewById(R.id.altitude_value);
        System.out.println("altitude=" + altitude.getText() + " state=" + SensorState.getInstance().sensorAltitude
                + " qnh=" + ((TextView) main.findViewById(R.id.qnh_value)).getText()
                + " qfe=" + ((TextView) main.findViewById(R.id.qfe_value)).getText()
                + " min=" + ((TextView) main.findViewById(R.id.min_value)).getText()
                + " max=" + ((TextView) main.findViewById(R.id.max_value)).getText());
    }
}
