/*
 * Sends the unlock-access-point mutation for one access point and method through GuardedCall, and
 * maps the Apollo callback onto two lambdas. An error-free response delivers its data to
 * onSuccess, while a transport failure or a GraphQL error delivers a message string to onError.
 */
package com.dorritro.access.spaceshipModule.utils

import android.content.Context
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.dorritro.access.graphql.UnlockAccessPointMutation
import com.dorritro.access.graphql.type.UnlockAccessPointInput
import com.dorritro.access.graphql.type.UnlockMethod
import com.dorritro.access.utils.GuardedCall

fun ApolloClient.unlockAccessPointSpaceship(
  context: Context,
  accessPointId: String,
  unlockMethod: UnlockMethod,
  onSuccess: (UnlockAccessPointMutation.Data) -> Any,
  onError: (String) -> Any
) {
  // The call is built anew each time the guard asks for it
  GuardedCall(context, this) {
        mutate(
            UnlockAccessPointMutation.builder()
                .input(
                    UnlockAccessPointInput.builder()
                        .accessPointId(accessPointId)
                        .unlockMethod(unlockMethod)
                        .build())
                .build())
      }
      .dispatch(
          object : ApolloCall.Callback<UnlockAccessPointMutation.Data>() {
            override fun onFailure(e: ApolloException) {
              // An exception without a message reaches neither callback.
              e.message?.let { onError(it) }
            }
            override fun onResponse(response: Response<UnlockAccessPointMutation.Data>) {
              when {
                // A response with no errors but null data calls neither callback; otherwise only
                // the first error's message is reported, and only when it is non-null.
                !response.hasErrors() -> response.data()?.let { onSuccess(it) }
                else -> response.errors()[0].message()?.let { onError(it) }
              }
            }
          })
}
