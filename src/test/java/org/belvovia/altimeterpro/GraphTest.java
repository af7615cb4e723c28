/*
 * Robolectric tests for the live altitude graph and for the recorder that stores live measures.
 * The graph test stops tracking and clears the live table. It then writes rows straight through
 * the AltimeterDao, opens the readout page, and reads the chart through values(), which waits on
 * the chart's redraw timer. A final write checks that the chart picks up a new row. The recorder
 * test feeds pressure readings into the sensor and checks two things: the rows the recorder
 * stores, and the running minimum, maximum, gain and loss kept in the SensorState singleton.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.mikephil.charting.a.l;
import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.SensorState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live graph, and recording. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own Device and dao, and
     * stop() shuts that Device down after the test.
     */
    private final Device device = new Device();
    private final AltimeterDao dao = new AltimeterDao(BaseApplication.getDatabase());

    @After
    public void stop() {
        device.stop();
    }

    /**
     * Writes a live measure with only the timestamp and altitude set, bypassing the sensor, so the
     * graph sees exactly the rows the test chose.
     */
    private void write(long time, double altitude) {
        AltitudeRecord record = new AltitudeRecord();
        record.timestamp = time;
        record.altitude = altitude;
        dao.writeMeasure(record);
    }

    /** The chart's values, once its timer has drawn the given number of them (for at most 10 s). */
    private List<Float> values(LineChart chart, int count) throws InterruptedException {
        // The condition asks for an exact count, not a minimum, so a caller can wait for an old
        // row to drop out as well as for a new one to come in. getData() is checked for null
        // before the first data set is indexed, because the chart has no data before its first
        // draw.
        device.until(() -> chart.getData() != null
                && chart.getData().getDataSets().get(0).getEntries().size() == count);
        List<Float> values = new ArrayList<>();
        for (l entry : chart.getData().getDataSets().get(0).getEntries()) {
            values.add(entry.a());
        }
        return values;
    }

    @Test
    public void graphDrawsTheLastMinutesAndFollowsTheRecords() throws Exception {
        android.provider.Settings.System.putString(device.app.getContentResolver(),
                android.provider.Settings.System.TIME_12_24, "24");
        Main main = device.withSensor().tourSeen().startMain();
        device.service.stopTracking(); // the live table holds only the rows written here
        // The table is cleared after tracking stops, so no recorder row can land between this
        // delete and the writes below.
        dao.deleteAllMeasures();
        long now = System.currentTimeMillis();
        write(now - 90000, 50); // older than GRAPH_SIZE, 1 minute
        write(now - 30000, 120.5);
        write(now - 1000, 130.5);
        main.pager.setCurrentItem(1); // the graph sits in the readout
        device.idle();
        LineChart chart = main.findViewById(R.id.chart);
        // Only the two rows inside the last minute are drawn. The row from 90 s ago at 50 m is
        // left out, which leaves 120.5 and 130.5.
        assertEquals(Arrays.asList(120.5f, 130.5f), values(chart, 2));
        // The x labels must be 24-hour times, which is why TIME_12_24 was set to "24" at the
        // start. One label is expected per drawn row: now minus 30 s and now minus 1 s.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        assertEquals(Arrays.asList(time.format(new Date(now - 30000)), time.format(new Date(now - 1000))),
                chart.getData().i());
        // A row written while the page stays open must show up on a later timer tick, raising the
        // count from 2 to 3.
        write(now, 140.5);
        assertEquals(Arrays.asList(120.5f, 130.5f, 140.5f), values(chart, 3));
    }

    @Test
    public void recorderStoresARowAPeriodAndTotalsAccumulate() throws Exception {
        device.withSensor().tourSeen().startMain();
        device.feed(1000f); // 110.89 m
        // At least two rows are needed so the gap between consecutive timestamps can be checked.
        device.until(() -> dao.getMeasures(0, Long.MAX_VALUE, 1).size() >= 2);
        List<AltitudeRecord> rows = dao.getMeasures(0, Long.MAX_VALUE, 1);
        assertTrue(rows.size() + " rows", rows.size() >= 2);
        for (int i = 0; i < rows.size(); i++) {
            // Only one pressure has been fed, so every stored row holds the same altitude.
            assertEquals(110.89, rows.get(i).altitude, 0.01);
            if (i > 0) { // RECORD_PERIOD, 1 s
                // A tolerance of 600 ms around 1000 ms accepts any gap from 400 to 1600 ms, which
                // leaves room for scheduling delays.
                assertEquals(1000, rows.get(i).timestamp - rows.get(i - 1).timestamp, 600);
            }
        }

        // a steady climb then a descent
        for (float hpa : new float[] {1000, 1000, 998, 996, 994, 992, 990, 992, 994, 996, 998, 1000}) {
            // Each reading lower than 1000 hPa raises the altitude. The sequence climbs to its
            // peak at 990 hPa and then returns to the starting 1000 hPa.
            device.feed(hpa);
        }
        // A short pause gives the sensor handling time to update SensorState before its fields are
        // read.
        device.waitMillis(50);
        SensorState state = SensorState.getInstance();
        // The minimum stays at the starting 110.89 m, because the descent ends at the same
        // pressure the climb started from.
        assertEquals(110.89, state.minAltitude, 0.01);
        assertTrue(state.maxAltitude > 180);
        // The climb only rises, so gain equals max minus min. The descent runs from the peak down
        // to the current reading, so loss equals max minus sensorAltitude.
        assertEquals(state.maxAltitude - state.minAltitude, state.altitudeGain, 1e-6);
        assertEquals(state.maxAltitude - state.sensorAltitude, state.altitudeLoss, 1e-6);
    }
}
