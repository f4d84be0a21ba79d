package com.dorritro.access.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.exception.ApolloException;
import com.dorritro.access.widget.WidgetUtils;

/**
 * Holds a factory rather than a call, so a new ApolloCall is built at each dispatch.
 */
public class GuardedCall<T> {
  public interface CallGenerator<T> {
    @NonNull
    ApolloCall<T> generate();
  }

  private ApolloClient apolloClient;
  private CallGenerator<T> callGenerator;
  private Context context;

  public GuardedCall(
      @NonNull Context context,
      @NonNull ApolloClient apolloClient,
      @NonNull CallGenerator<T> callGenerator) {
    this.context = context;
    this.apolloClient = apolloClient;
    this.callGenerator = callGenerator;
  }

  /**
   * Builds the call only now and enqueues it; the result reaches callback asynchronously.
   */
  public void dispatch(@NonNull ApolloCall.Callback<T> callback) {
    // A session that expires within 3 days is renewed first; the call goes out once the new tokens
    // are stored. A failed renewal reaches callback as its failure, and the call is not sent.
    if (WidgetUtils.isTokenExpiring(context, 3)) {
      JWTUtils.refreshToken(apolloClient, context, new JWTUtils.RefreshTokenCallback() {
        @Override
        public void onSuccess() {
          callGenerator.generate().enqueue(callback);
        }

        @Override
        public void onFailure(@NonNull ApolloException e) {
          callback.onFailure(e);
        }
      });
      return;
    }

    callGenerator.generate().enqueue(callback);
  }
}
