package org.belvovia.altimeterpro;

import android.appwidget.AppWidgetProvider;

/**
 * Abstract with nothing but a log tag; subclasses supply all widget behaviour.
 */
public abstract class AltimeterWidgetProvider2 extends AppWidgetProvider {

	private static final String TAG = AltimeterWidgetProvider2.class.getSimpleName();

}
