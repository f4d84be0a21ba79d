package com.dorritro.access.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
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
    // Token expiry is checked, but the call is always sent without renewing the token
    WidgetUtils.isTokenExpiring(context, 3);

    callGenerator.generate().enqueue(callback);
  }
}
