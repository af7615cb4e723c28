/*
 * Stand-in for the support library's activity helper: runtime permission requests.
 */
package android.support.v4.app;

import android.app.Activity;

public class a {

	/** Receives the result of a permission request; activities implement it. */
	public interface a_2 {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	/** Asks for the permissions; the result comes to the activity's onRequestPermissionsResult. */
	public static void a(Activity activity, String[] permissions, int requestCode) {
		// Unlike the library helper, this has no path for versions before API 23, because
		// requestPermissions is called directly.
		activity.requestPermissions(permissions, requestCode);
	}
}
