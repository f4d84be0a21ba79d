/*
 * Saves and loads favorite access points in a private SharedPreferences file. Each point is stored
 * as a Gson JSON string under its accessPointId. Every method builds its Gson through getGson, so
 * DateTime fields pass through the same converter, which writes ISO strings and reads them back in
 * UTC. Writes use apply, which commits in the background.
 */
package com.dorritro.access.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DataUtils {
    private static final String SHARED_REFS_NAME = "widget_favorites";

    /**
     * The date format applies only to java.util.Date fields. Joda DateTime values go through the
     * registered converter instead.
     */
    public static Gson getGson() {
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-DD hh:mm:ss");
        gsonb.registerTypeAdapter(DateTime.class,  new DateTimeTypeConverter());
        return gsonb.create();
    }

    /**
     * Writes or overwrites only the given keys. Entries that are absent from the map stay stored;
     * removeAccessPoints clears the file.
     */
    public static void saveAccessPoints(Context context, HashMap<String, AccessPoint> favoritesMap) {
        Gson gson = getGson();
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        for (Map.Entry<String, AccessPoint> entry : favoritesMap.entrySet()) {
            editor.putString(entry.getKey(), gson.toJson(entry.getValue()));
        }

        editor.apply();
    }

    /**
     * Every stored value must be a JSON string, since each one is cast to String. The order
     * follows getAll's map and is not defined, so callers needing order can sort with
     * AccessPoint.compareTo.
     */
    public static ArrayList<AccessPoint> getAccessPoints(Context context) {
        Gson gson = getGson();
        ArrayList<AccessPoint> favorites = new ArrayList<>();
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE);
        Map<String,?> keys = sharedPref.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            AccessPoint accessPoint = gson.fromJson((String)entry.getValue(), AccessPoint.class);
            favorites.add(accessPoint);
        }
        return favorites;
    }

    public static AccessPoint getAccessPoint(Context context, String accessPointId) {
        Gson gson = getGson();
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE);
        // Returns null when no entry exists for this id.
        String json = sharedPref.getString(accessPointId, null);
        if (json != null) {
            return gson.fromJson(json, AccessPoint.class);
        }

        return null;
    }

    /**
     * Keyed by accessPointId, so saving a point with an existing id replaces the earlier entry.
     */
    public static void setAccessPoint(Context context, AccessPoint accessPoint) {
        Gson gson = getGson();
        context.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(accessPoint.accessPointId, gson.toJson(accessPoint))
                .apply();

    }

    public static void removeAccessPoint(Context context, String accessPointId) {
        context.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(accessPointId)
                .apply();
    }

    public static void removeAccessPoints(Context context) {
        context.getSharedPreferences(SHARED_REFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Round-trips DateTime through ISO-8601 text.
     */
    static class DateTimeTypeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
        @Override
        public JsonElement serialize(DateTime src, Type srcType, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }

        @Override
        public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // The instant is preserved, but the zone becomes UTC. A value written with a +02:00
            // offset is read back as the same moment expressed in UTC.
            return new DateTime(json.getAsString()).toDateTime(DateTimeZone.UTC);
        }
    }
}
