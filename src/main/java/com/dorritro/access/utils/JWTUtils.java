/*
 * Renews the session by sending RenewSessionMutation with the stored refresh token and storing the
 * tokens it returns. GuardedCall calls refreshToken before a request when the session is close to
 * expiry and sends that request only from onSuccess. A response with GraphQL errors also
 * broadcasts a logout to the widget provider, while a transport failure is only passed on.
 */
package com.dorritro.access.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.dorritro.access.graphql.RenewSessionMutation;
import com.dorritro.access.widget.ChirpAppWidgetProvider;
import com.dorritro.access.widget.WidgetUtils;

import org.joda.time.DateTime;

public final class JWTUtils {
  private static final String TAG = "JWTUtils";

  /**
   * Reports the outcome of refreshToken; exactly one of the two methods is called for each
   * renewal.
   */
  interface RefreshTokenCallback {
    void onSuccess();

    void onFailure(@NonNull ApolloException e);
  }

  public static void refreshToken(
      @NonNull ApolloClient apolloClient,
      @NonNull Context context,
      @NonNull RefreshTokenCallback callback) {

    String chirpRefreshToken = WidgetUtils.getChirpRefreshToken(context);
    apolloClient
        .mutate(RenewSessionMutation.builder().chirpRefreshToken(chirpRefreshToken).build())
        .enqueue(
            new ApolloCall.Callback<RenewSessionMutation.Data>() {
              @Override
              public void onResponse(@NonNull Response<RenewSessionMutation.Data> response) {
                // A response without errors is taken to carry renewSession data and the user, and
                // each field is read from it.
                if (!response.hasErrors()) {
                  RenewSessionMutation.Data data = response.data();
                  String chirpAccessToken = data.renewSession().chirpAccessToken();
                  String newChirpRefreshToken = data.renewSession().chirpRefreshToken();
                  String augustAccessToken = data.renewSession().augustAccessToken();
                  DateTime expiresAt = data.renewSession().expiresAt();
                  String userId = data.renewSession().chirpUser().userId();
                  String augustUserId = data.renewSession().chirpUser().augustUserId();

                  // Stored before onSuccess runs, so a request sent from that callback finds the
                  // new tokens already saved.
                  WidgetUtils.updateApolloClient(
                      context,
                      chirpAccessToken,
                      newChirpRefreshToken,
                      augustAccessToken,
                      expiresAt,
                      userId,
                      augustUserId);

                  callback.onSuccess();
                } else {
                  // Explicit intent to the widget provider, whose onReceive clears stored access
                  // points and widget state for ACTION_LOGOUT.
                  Intent intent = new Intent(context, ChirpAppWidgetProvider.class);
                  intent.setAction(ChirpAppWidgetProvider.ACTION_LOGOUT);

                  context.sendBroadcast(intent);

                  callback.onFailure(new ApolloException("Can't renew token"));
                }
              }

              @Override
              public void onFailure(@NonNull ApolloException e) {
                // Network or parsing failures leave the session and the widget as they are; only
                // the caller learns of them.
                callback.onFailure(e);
              }
            });
  }
}
