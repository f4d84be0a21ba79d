package com.dorritro.access.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews

/**
 * Shows views on each given instance of the smart fob widget, replacing what it showed.
 */
internal fun updateWidgetState(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
    views: RemoteViews
) {
    appWidgetManager.updateAppWidget(appWidgetIds, views)
}
