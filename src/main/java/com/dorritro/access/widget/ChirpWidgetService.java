/*
 * Supplies the widget's collection view with a new ChirpRemoteViewsFactory, built on the
 * application context, for each factory request.
 */
package com.dorritro.access.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ChirpWidgetService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new ChirpRemoteViewsFactory(getApplicationContext(), intent);
  }
}
