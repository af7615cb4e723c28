/*
 * Stand-in for the support library's context helper: permission checks.
 */
package android.support.v4.content;

import android.content.Context;

public class a_2 {

	/** PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
	public static int b(Context context, String permission) {
		// Needs API 23, unlike the library helper.
		return context.checkSelfPermission(permission);
	}
}
