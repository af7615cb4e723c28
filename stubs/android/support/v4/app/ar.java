/*
 * Stand-in for the support library's task stack builder: hands on to android.app.TaskStackBuilder.
 */
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class ar {

	private final TaskStackBuilder builder;

	private ar(TaskStackBuilder builder) {
		this.builder = builder;
	}

	public static ar a(Context context) {
		return new ar(TaskStackBuilder.create(context));
	}

	/** Adds the manifest parents of the activity. */
	public ar a(Class<?> activity) {
		builder.addParentStack(activity);
		return this;
	}

	/** Adds the intent on top of the stack. */
	public ar a(Intent intent) {
		builder.addNextIntent(intent);
		return this;
	}

	public PendingIntent a(int requestCode, int flags) {
		return builder.getPendingIntent(requestCode, flags);
	}
}
