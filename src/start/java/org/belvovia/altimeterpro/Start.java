/*
 * main takes an optional readings path, stores it in the static field and runs this class through
 * JUnitCore, so Robolectric builds the Android environment before run executes. run registers the
 * sensor and the service binding first, because Main uses both while it is set up. Each reading is
 * then pushed as a sensor event. The loop waits for SensorState.sampleTime to change, which shows
 * the service took the sample, before advancing the clock and draining the main looper. The shared
 * SensorState singleton is the only handshake between this thread and the service's.
 */
package org.belvovia.altimeterpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.belvovia.altimeterpro.model.SensorState;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the app in its host here, Robolectric, as Android starts it: the manifest's application
 * and the launcher activity Main, which starts and binds its service. It stands in for the device:
 * a pressure sensor fed the readings of a text file (one hPa value a line), a second of clock
 * between them. Then it prints the readout page and writes a PNG of each page under target/.
 * Not a test: JUnit is only how Robolectric is started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Relative path, resolved against the working directory; main replaces it with its first
	 * argument.
	 */
	private static String readings = "stubs/pressure.txt";

	public static void main(String[] args) {
		if (args.length > 0) {
			readings = args[0];
		}
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status is 1 on any failure, after each trace has gone to standard error.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registered before Main is built, since the app looks for a pressure sensor at startup.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		shadowOf(sensorManager).addSensor(sensor);
		// Android creates the service that Main binds and hands its binder over.
		AltimeterService service = Robolectric.buildService(AltimeterService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AltimeterService.class), service.onBind(null));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, Main.class);
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		// idle(0) runs what setup posted to the main thread without waiting first.
		idle(0);

		for (String line : Files.readAllLines(Paths.get(readings))) {
			// Blank lines, including a trailing one, are skipped so that Float.parseFloat never
			// sees them.
			if (line.trim().isEmpty()) {
				continue;
			}
			long sample = SensorState.getInstance().sampleTime;
			// One float per event, in hPa, timestamped from the host's clock.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(new float[] {Float.parseFloat(line.trim())})
					.setTimestamp(System.nanoTime()).build());
			// Polls every 10 ms, with no upper bound, until the service records this sample.
			while (SensorState.getInstance().sampleTime == sample) {
				Thread.sleep(10);
			}
			// Ten readings therefore span ten seconds of app time.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			// the recorder and the pages' timers run in real time
			idle(1000);
		}

		main.pager.setCurrentItem(1);
		// Waits 1200 ms of real time so the readout page's timers fill the labels before they are
		// read.
		idle(1200);
		System.out.println("altitude       " + text(main, R.id.altitude_value));
		System.out.println("QFE            " + text(main, R.id.qfe_value));
		System.out.println("QNH            " + text(main, R.id.qnh_value));
		System.out.println("min            " + text(main, R.id.min_value));
		System.out.println("max            " + text(main, R.id.max_value));
		System.out.println(text(main, R.id.vz_dz_label) + " " + text(main, R.id.vz_dz_value));

		// mkdirs does nothing when target already exists; PNGs with the same name are overwritten.
		new File("target").mkdirs();
		for (int page = 0; page < main.pager.getAdapter().b(); page++) {
			main.pager.setCurrentItem(page);
			idle(1200);
			View root = main.getWindow().getDecorView();
			// Sized from the laid-out decor view; a zero width or height would make createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target", "page-" + page + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the encoder ignores the quality value of 100.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("page " + page + "         " + file);
		}
		// Ends tracking once the captures are written and nothing more is read from the app.
		service.stopTracking();
	}

	private static String text(Main main, int id) {
		// Each id is expected to name a TextView; any other view type throws ClassCastException.
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void idle(long millis) throws InterruptedException {
		// The real sleep comes first so the app's threads and timers can post their work, which
		// the idle call then runs.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
