package com.dorritro.access.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorritro.access.R;
import com.dorritro.access.data.AccessPoint;
import com.dorritro.access.data.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Supplies one widget row per stored access point. Rows, ids and the count all read the list that
 * onDataSetChanged last loaded.
 */
public class ChirpRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

  private Context context;
  private List<AccessPoint> favorites = new ArrayList<>();

  private boolean waiting = false;

  private int brownishGrey;
  private int lightGrey;
  private int darkGrey;
  private int alertRedUnavailable;

  /**
   * Each accessPointId gets a long id that stays fixed for the life of this factory, which
   * hasStableIds promises. Ids start at 0 and are never removed or reused.
   */
  private final Map<String, Long> uuidToIdMapping = new HashMap<String, Long>();
  private final Map<Long, String> idToUuidMapping = new HashMap<Long, String>();
  private long idGenerator = 0;

  ChirpRemoteViewsFactory(Context context, Intent intent) {
    this.context = context;
  }

  public void onCreate() {
  }

  public void onDataSetChanged() {
    // The list is sorted here so that getViewAt and getItemId index the same order. The waiting
    // flag is read once per refresh, so every row uses the same value.
    favorites = DataUtils.getAccessPoints(context);
    Collections.sort(favorites);
    waiting = WidgetUtils.isWaiting(context);
  }

  public void onDestroy() {
  }

  private void getColors() {
    brownishGrey = context.getResources().getColor(R.color.brownish_grey);
    lightGrey = context.getResources().getColor(R.color.light_grey);
    darkGrey = context.getResources().getColor(R.color.dark_grey);
    alertRedUnavailable = context.getResources().getColor(R.color.alert_red_unavailable);
  }

  public RemoteViews getViewAt(int position) {
    // position will always range from 0 to getCount() - 1.

    AccessPoint ap = favorites.get(position);

    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);

    getColors();
    rv.setTextViewText(R.id.itemText, ap.name);
    rv.setTextViewText(R.id.subText, ap.subText());
    rv.setTextViewText(R.id.extraText, ap.extraText());
    // Every visibility and colour is set to its default first, so the branches below only have to
    // override the exceptions.
    rv.setViewVisibility(R.id.extraText, View.VISIBLE);
    rv.setViewVisibility(R.id.progressCircle, View.INVISIBLE);
    rv.setViewVisibility(R.id.overlay, View.INVISIBLE);
    rv.setViewVisibility(R.id.overlayUnlock, View.INVISIBLE);
    rv.setTextColor(R.id.itemText, darkGrey);
    rv.setTextColor(R.id.subText, brownishGrey);
    rv.setTextColor(R.id.extraText, brownishGrey);

    Bitmap imageBitmap = ap.imageBitmap();
    // Without a bitmap, the image view keeps whatever the layout defines.
    if (imageBitmap != null) {
      rv.setImageViewBitmap(R.id.accessPointImage, imageBitmap);
    }

    boolean available = ap.isAvailable();
    boolean allowed = ap.canBypassReservation() || ap.hasActiveReservation();

    // Greyed out handling.
    // Must have a bypass reservation or active reservation to unlock.
    if (allowed) {
      // If the access point is unavailable, or the widget is waiting
      if (!available || waiting) {
        // Overlay on top of the widget, showing greyed out colors
        rv.setViewVisibility(R.id.overlay, View.VISIBLE);
        rv.setTextColor(R.id.itemText, lightGrey);
        rv.setTextColor(R.id.subText, lightGrey);
        // A row that is only waiting greys its extra text. An unavailable row keeps that text red.
        rv.setTextColor(R.id.extraText, available ? lightGrey : alertRedUnavailable);
      }
    } else {
      // No bypass reservation, no active reservation
      rv.setTextColor(R.id.extraText, alertRedUnavailable);
    }

    // Next, we set a fill-intent (which will be used to fill in the pending intent template
    // that is set on the collection view) so that it can be launched
    // when the collection item is clicked.
    Bundle extras = new Bundle();
    // The click target reads the access point id from this one extra key.
    extras.putString("ACCESS_POINT_ID", ap.accessPointId);
    Intent fillInIntent = new Intent();
    fillInIntent.putExtras(extras);
    rv.setOnClickFillInIntent(R.id.keyPanel, fillInIntent);

    // This runs last so that the locking state overrides the extraText visibility set above.
    if (ap.locking) {
      // Show locking spinny thing
      rv.setViewVisibility(R.id.progressCircle, View.VISIBLE);
      rv.setViewVisibility(R.id.extraText, View.INVISIBLE);
      rv.setViewVisibility(R.id.overlayUnlock, View.VISIBLE);
    }

    return rv;
  }


  public RemoteViews getLoadingView() {
    // You can create a custom loading view (for instance when getViewAt() is slow.) If you
    // return null here, you will get the default loading view.
    return new RemoteViews(context.getPackageName(), R.layout.widget_loading_item);
  }

  public int getViewTypeCount() {
    return 1;
  }

  public long getItemId(int position) {
    AccessPoint ap = favorites.get(position);
    String uuid = ap.accessPointId;
    // The id comes from the uuid rather than the position, so a row keeps its id when the sort
    // order changes.
    return getIdByUuid(uuid);
  }

  public boolean hasStableIds() {
    return true;
  }

  public int getCount() {
    return favorites.size();
  }


  /**
   * The first lookup of a uuid takes the next counter value. For example, "a", "b", "a" gives 0,
   * 1, 0.
   */
  public long getIdByUuid(String uuid) {
    if (!uuidToIdMapping.containsKey(uuid)) {
      uuidToIdMapping.put(uuid, idGenerator);
      idToUuidMapping.put(idGenerator, uuid);
      idGenerator++;
    }
    return uuidToIdMapping.get(uuid);
  }


}
