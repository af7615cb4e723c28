/*
 * Stand-in for the support library's notification helper: ac.d is a builder handing on to
 * android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class ac {

	public static class d {

		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		/** Small icon. */
		public d a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Accent colour. */
		public d b(int color) {
			// Calls setColor on the framework builder, which exists only from API 21; the
			// library's builder skips the colour on older versions.
			builder.setColor(color);
			return this;
		}

		/** Title. */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Text. */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Group key. */
		public d a(String group) {
			builder.setGroup(group);
			return this;
		}

		/** Removed when touched. */
		public d a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public d a(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		/** Intent sent when the notification is touched. */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification a() {
			return builder.build();
		}
	}
}
