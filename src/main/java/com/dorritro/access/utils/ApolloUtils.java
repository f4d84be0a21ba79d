/*
 * Builds the GraphQL client that authenticated calls go through and reads error codes out of
 * GraphQL responses. createApolloClient refuses to build without an authenticated session, bakes
 * the current tokens and device details into an OkHttp interceptor and registers a DateTime
 * adapter. getApolloCode reads the extensions code from a response's errors.
 */
package com.dorritro.access.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.response.CustomTypeAdapter;
import com.apollographql.apollo.response.CustomTypeValue;
import com.dorritro.access.graphql.type.CustomType;
import com.dorritro.access.widget.WidgetUtils;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.joda.time.DateTime;

public final class ApolloUtils {
  /**
   * Extensions code value for an unauthenticated request, to be matched against getApolloCode's
   * result.
   */
  static final String APOLLO_UNAUTHENTICATED = "UNAUTHENTICATED";

  public static ApolloClient createApolloClient(Context context) throws Exception {
    SharedPreferences prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE);

    if (prefs == null) {
      throw new Exception("Preferences not set");
    }

    // Read once here and captured by the interceptor below, so a built client keeps sending these
    // values; new tokens need a new client.
    String chirpAccessToken = WidgetUtils.getChirpAccessToken(context);
    String augustAccessToken = WidgetUtils.getAugustAccessToken(context);
    String deviceInfoStringified = DeviceUtilsKt.getDeviceInfoStringified(context);
    String fingerprint = DeviceUtilsKt.getDeviceFingerprint(context);

    // Checked after reading the values; a signed-out session gets a plain Exception and no client.
    if (!WidgetUtils.isAuthenticated(context)) {
      throw new Exception("Token not set");
    }

    // As a network interceptor, it sets the headers on each request actually sent, redirects
    // included.
    OkHttpClient httpClient =
        new OkHttpClient.Builder()
            .addNetworkInterceptor(
                chain -> {
                  Request request =
                      chain
                          .request()
                          .newBuilder()
                          .header("Authorization", chirpAccessToken)
                          .header("x-august-access-token", augustAccessToken)
                          .header("x-device-fingerprint", "native:" + fingerprint)
                          .header("x-device-info", deviceInfoStringified)
                          .build();
                  return chain.proceed(request);
                })
            .build();

    // Maps the DATETIME scalar to Joda DateTime: decode parses the value's string form, and encode
    // sends the ISO-8601 string from toString.
    CustomTypeAdapter<DateTime> dateTime =
        new CustomTypeAdapter<DateTime>() {
          @NonNull
          @Override
          public DateTime decode(@NonNull CustomTypeValue value) {
            return new DateTime(value.value.toString());
          }

          @NonNull
          @Override
          public CustomTypeValue encode(@NonNull DateTime value) {
            return new CustomTypeValue.GraphQLString(value.toString());
          }
        };

    // The access.graphqlUrl system property overrides the built-in server URL.
    return ApolloClient.builder()
        .serverUrl(System.getProperty("access.graphqlUrl", "https://api.vendor.example/graphql/graphql"))
        .okHttpClient(httpClient)
        .addCustomTypeAdapter(CustomType.DATETIME, dateTime)
        .build();
  }

  /**
   * Scans errors in order and stops at the first one with an extensions map, returning its code,
   * or null if that map has no code; with no such error the result is null.
   */
  public static @Nullable String getApolloCode(@NonNull Response<?> response) {
    for (com.apollographql.apollo.api.Error error : response.errors()) {
      @Nullable Map<String, Object> extensions = (Map<String, Object>) error.customAttributes().get("extensions");

      if (extensions != null) {
        return (String) extensions.get("code");
      }
    }

    return null;
  }
}
