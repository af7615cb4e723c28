/*
 * Inherits AppWidgetProvider's widget broadcast dispatch unchanged, so subclasses override only
 * the callbacks they need.
 */
package org.belvovia.altimeterpro;

import android.appwidget.AppWidgetProvider;

/**
 * Abstract with nothing but a log tag; subclasses supply all widget behaviour.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

	private static final String TAG = BaseWidgetProvider.class.getSimpleName();

}
