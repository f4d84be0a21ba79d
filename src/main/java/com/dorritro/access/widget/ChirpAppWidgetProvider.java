/*
 * Drives the home-screen widget that lists stored access points and unlocks them over GraphQL.
 * Broadcasts enter through onReceive, which routes refresh, logout and unlock actions, while
 * onEnabled, onUpdate and onAppWidgetOptionsChanged redraw. refresh fetches the current user
 * through GuardedCall, replaces the stored access points and redraws; unlock sends the unlock
 * mutation and runs a countdown that keeps the stored autoLockingIn value and the list in step.
 * Flags such as loading, waiting, unlocking and the banner live in WidgetUtils and are read back
 * by createRemoteViews whenever performUpdate rebuilds the views.
 */
package com.dorritro.access.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;
import com.dorritro.access.MainActivity;
import com.dorritro.access.MainApplication;
import com.dorritro.access.R;
import com.dorritro.access.data.AccessPoint;
import com.dorritro.access.data.DataUtils;
import com.dorritro.access.data.GraphQLDataUtils;
import com.dorritro.access.graphql.CurrentUserQuery;
import com.dorritro.access.graphql.UnlockAccessPointMutation;
import com.dorritro.access.graphql.type.UnlockAccessPointInput;
import com.dorritro.access.graphql.type.UnlockMethod;
import com.dorritro.access.utils.ApolloUtils;
import com.dorritro.access.utils.GuardedCall;

import java.io.Serializable;
import java.util.HashMap;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

/**
 * Implementation of App Widget functionality.
 */
public class ChirpAppWidgetProvider extends AppWidgetProvider {
    /**
     * Refresh and unlock actions get the package name as prefix at runtime through
     * getRefreshAction and getUnlockAction, while ACTION_LOGOUT is a fixed string.
     */
    private static final String ACTION_REFRESH_SUFFIX = ".REFRESH";
    private static final String ACTION_UNLOCK_SUFFIX = ".UNLOCK";
    public static final String ACTION_LOGOUT = "com.dorritro.access.widget.LOGOUT";

    /**
     * Reassigned from the context's application object before use; refresh relies on
     * getApolloClient having set it just before calling setupApolloClient.
     */
    MainApplication mainApplication;
    /**
     * Pins one host to the given SHA-256 key hash, so requests through client to that host fail
     * when the served chain does not match; other hosts are not pinned.
     */
    static CertificatePinner certificate = new CertificatePinner.Builder()
            .add("res.cloudinary.com", "sha256/TKZMlZn5kpz1T5/e8S98oykAmga2R2MA4iOy7QPbckc=")
            .build();
    public static OkHttpClient client = new OkHttpClient.Builder()
            .certificatePinner(certificate)
            .build();

    /**
     * Limit on access points active at once; an unlock tap at or above it shows a grey banner and
     * sends nothing.
     */
    public static final Integer MAXIMUM_ACTIVE_ACCESS_POINTS = 2;
    /**
     * Number of banner timers running, shared by all instances; ticks raise it and finishes lower
     * it, and only the finish that brings it to zero hides the banner, so an older timer cannot
     * hide a newer banner.
     */
    public static Integer ACTIVE_BANNERS = 0;

    public static String getRefreshAction(@NonNull Context context) {
        return context.getPackageName() + ACTION_REFRESH_SUFFIX;
    }

    /**
     * Explicit intent to this provider, so the refresh broadcast reaches onReceive here.
     */
    public static Intent getRefreshIntent(@NonNull Context context) {
        return new Intent(getRefreshAction(context), null, context, ChirpAppWidgetProvider.class);
    }

    public static String getUnlockAction(@NonNull Context context) {
        return context.getPackageName() + ACTION_UNLOCK_SUFFIX;
    }

    public static Intent getUnlockIntent(@NonNull Context context) {
        return new Intent(getUnlockAction(context), null, context, ChirpAppWidgetProvider.class);
    }

    /**
     * Runs when the first widget instance is placed: clears flags left in storage, prepares the
     * Apollo client and fetches the access points.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        WidgetUtils.setUnlocking(context, false);
        WidgetUtils.setWaiting(context, false);
        WidgetUtils.setUnlocking(context, false);
        WidgetUtils.setBanner(context, false);

        mainApplication = (MainApplication) context.getApplicationContext();
        mainApplication.setupApolloClient();

        refresh(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // true rebuilds each listed widget's views and service binding, not only its list data.
        performUpdate(context, appWidgetIds, true);
    }

    /**
     * An options change only needs the list data reloaded, so the views are not rebuilt.
     */
    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int appWidgetId, @NonNull Bundle newOptions) {
        int[] appWidgetIds = { appWidgetId };
        performUpdate(context, appWidgetIds, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Made on every broadcast but started only in the unlock path when the active limit is
        // reached; the handler is bound to the looper of the thread running onReceive.
        CountDownTimer bannerTimer = createBannerTimer(context);
        Handler bannerHandler = new Handler(Looper.myLooper());
        String action = intent.getAction();

        // Checked before any action is matched, so any broadcast received while signed out,
        // refresh and unlock included, clears stored access points and flags and resets the
        // client.
        if (!WidgetUtils.isAuthenticated(context)) {
            WidgetUtils.setLoading(context, false);
            WidgetUtils.setWaiting(context, false);
            WidgetUtils.setUnlocking(context, false);

            DataUtils.removeAccessPoints(context);
            performUpdate(context, null, true);
            mainApplication = (MainApplication) context.getApplicationContext();
            mainApplication.resetApolloClient();
        } else if (getRefreshAction(context).equals(action)) {
            refresh(context);
        } else if (ACTION_LOGOUT.equals(action)) {
            // Logout clears waiting and unlocking but leaves the loading flag as it is.
            WidgetUtils.setWaiting(context, false);
            WidgetUtils.setUnlocking(context, false);

            DataUtils.removeAccessPoints(context);
            performUpdate(context, null, true);

            mainApplication = (MainApplication) context.getApplicationContext();
            mainApplication.resetApolloClient();
        } else if (getUnlockAction(context).equals(action)) {
            // Needs both the device's network state and the reachability check; otherwise a red
            // banner and the waiting flag are set and nothing is sent.
            if (WidgetUtils.isNetworkConnected(context) && WidgetUtils.isInternetConnected()) {
                WidgetUtils.setBanner(context, false);
                WidgetUtils.setWaiting(context, false);
                performUpdate(context, null, true);

                // Counted before the access point is looked up, so the grey banner also shows for
                // a tap that ends up opening the app.
                if (WidgetUtils.getNumberOfActiveAccessPoints(context) >= MAXIMUM_ACTIVE_ACCESS_POINTS) {
                    WidgetUtils.setBanner(context, true, "Two entry points are active. Please wait.", "grey");
                    bannerHandler.post(bannerTimer::start);
                }

                Serializable accessPointId = intent.getSerializableExtra("ACCESS_POINT_ID");

                // A tap without the extra, or with an id no longer stored, does nothing after the
                // redraw above.
                if (accessPointId != null) {
                    AccessPoint accessPoint = DataUtils.getAccessPoint(context, (String) accessPointId);

                    if (accessPoint != null) {
                        // Three outcomes: with a reservation or bypass and no proximity
                        // restriction the unlock is tried here; with one but a proximity
                        // restriction the app opens at the access point; without one the app opens
                        // with s=reservation.
                        if ((accessPoint.canBypassReservation() || accessPoint.hasActiveReservation()) && !accessPoint.proximityRestriction) {
                            // An unavailable point or a full active limit only redraws, so the row
                            // shows its current state.
                            if (accessPoint.isAvailable() && WidgetUtils.getNumberOfActiveAccessPoints(context) < MAXIMUM_ACTIVE_ACCESS_POINTS) {
                                unlock(context, accessPoint);
                            } else {
                                performUpdate(context, null, true);
                            }
                        } else if (accessPoint.canBypassReservation() || accessPoint.hasActiveReservation()) {
                            // Proximity-restricted access points are opened in the app
                            Uri uri = Uri.parse("chirpaccess://favorites/" + accessPointId);
                            Intent intentMain = new Intent(context, MainActivity.class);

                            intentMain.setAction(Intent.ACTION_RUN);
                            // A broadcast receiver's context is not an activity, so starting
                            // MainActivity needs FLAG_ACTIVITY_NEW_TASK.
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentMain.setData(uri);

                            context.startActivity(intentMain);
                        } else {
                            Uri uri = Uri.parse("chirpaccess://favorites/" + accessPointId + "?s=reservation");
                            Intent intentMain = new Intent(context, MainActivity.class);

                            intentMain.setAction(Intent.ACTION_RUN);
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentMain.setData(uri);

                            context.startActivity(intentMain);
                        }
                    }
                }
            } else {
                WidgetUtils.setBanner(context, true, "Internet Connection Unavailable", "red");
                WidgetUtils.setWaiting(context, true);
                performUpdate(context, null, true);
            }
        }
        // Called last so the base class still dispatches the standard widget broadcasts to
        // onUpdate, onEnabled and the other callbacks.
        super.onReceive(context, intent);
    }

    /**
     * A null appWidgetIds means every instance of this provider. With includeAdapter true each
     * instance gets fresh views bound to its list service; in both cases keyList is told to reload
     * its data.
     */
    private void performUpdate(Context context, int[] appWidgetIds, boolean includeAdapter) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (appWidgetIds == null) {
            ComponentName componentName = getComponentName(context);
            appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        }

        for (int appWidgetId : appWidgetIds) {
            if (includeAdapter) {
                Intent intent = new Intent(context, ChirpWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent equality ignores extras, so the intent's own URI is set as its data,
                // which makes each widget's service intent distinct by widget id.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                RemoteViews views = createRemoteViews(context, intent);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.keyList);
        }
    }

    /**
     * Every overlay starts hidden so createRemoteViews only shows what the current flags call for.
     */
    private void hideRemoteViews(@NonNull RemoteViews view) {
        view.setViewVisibility(R.id.loadingCircle, View.INVISIBLE);
        view.setViewVisibility(R.id.loginView, View.INVISIBLE);
        view.setViewVisibility(R.id.noFavoritesText, View.INVISIBLE);
        view.setViewVisibility(R.id.favoritesButton, View.INVISIBLE);
        view.setViewVisibility(R.id.emptyView, View.INVISIBLE);
        view.setViewVisibility(R.id.banner, View.INVISIBLE);
    }

    private RemoteViews createRemoteViews(Context context, Intent intentService) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.chirp_widget);

        hideRemoteViews(remoteViews);
        // From Android 12 a PendingIntent must state its mutability; the list template needs
        // FLAG_MUTABLE so each row's fill-in intent can add its extras.
        int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        if (WidgetUtils.isLoading(context)) {
            remoteViews.setViewVisibility(R.id.loadingCircle, View.VISIBLE);
        }

        // Signed in: the list is bound to the service, emptyView stands in while it has no rows,
        // and row taps go to the unlock broadcast; signed out: the login view is shown instead.
        if (isLoggedIn(context)) {
            remoteViews.setEmptyView(R.id.keyList, R.id.emptyView);
            remoteViews.setRemoteAdapter(R.id.keyList, intentService);
            remoteViews.setViewVisibility(R.id.emptyView, View.VISIBLE);

            Intent actionView = getUnlockIntent(context);
            PendingIntent actionPendingIntent =
                    PendingIntent.getBroadcast(context, 0, actionView, pendingIntentFlag);
            remoteViews.setPendingIntentTemplate(R.id.keyList, actionPendingIntent);
        } else {
            remoteViews.setViewVisibility(R.id.loginView, View.VISIBLE);
        }

        if (WidgetUtils.isBannerVisible(context)) {
            String message = WidgetUtils.getBannerText(context);

            remoteViews.setTextViewText(R.id.bannerText, message);
            remoteViews.setInt(R.id.banner, "setBackgroundColor" ,WidgetUtils.getBannerColor(context));
            remoteViews.setViewVisibility(R.id.banner, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.banner, View.INVISIBLE);
        }

        // "Empty view" button click
        Intent favoritesIntent = new Intent(context, MainActivity.class);
        // One activity pending intent backs both the favorites and login buttons, so each just
        // opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, favoritesIntent, pendingIntentFlag);
        remoteViews.setOnClickPendingIntent(R.id.favoritesButton, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.loginButton, pendingIntent);

        Intent refreshIntent = getRefreshIntent(context);
        refreshIntent.putExtra("UNLOCKING", false);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild update the same pending
        // intent rather than add another.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, pendingIntentFlag);
        remoteViews.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent);

        return remoteViews;
    }

    /**
     * Both stored tokens must be non-empty; a missing key reads as the empty default and counts as
     * signed out.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE);

        if (prefs == null) {
            return false;
        }

        String chirpAccessToken = prefs.getString("chirpAccessToken", "");
        String augustAccessToken = prefs.getString("augustAccessToken", "");

        return (chirpAccessToken != null) && chirpAccessToken.length() != 0 && (augustAccessToken != null) && (augustAccessToken.length() != 0);
    }

    private static ComponentName getComponentName(Context context) {
        return new ComponentName(context, ChirpAppWidgetProvider.class);
    }

    private ApolloClient getApolloClient(Context context) {
        // Also sets mainApplication, which refresh uses right after a null result.
        mainApplication = (MainApplication) context.getApplicationContext();
        return mainApplication.getApolloClient();
    }

    private void handleResponse(Context context, Response<CurrentUserQuery.Data> response) {
        HashMap<String, AccessPoint> accessPoints = new HashMap<String, AccessPoint>();

        GraphQLDataUtils.processGraphQLQuery(response, accessPoints);
        // The stored set is removed before the parsed one is saved, so access points absent from
        // the response are dropped, not kept.
        DataUtils.removeAccessPoints(context);
        DataUtils.saveAccessPoints(context, accessPoints);
    }

    /**
     * Without a client the loading flag is set while one is built; once a client exists loading is
     * cleared and the current user query goes out. If no client can be built, nothing is sent and
     * loading stays set.
     */
    private void refresh(@NonNull Context context) {
        if (getApolloClient(context) == null) {
            WidgetUtils.setLoading(context, true);
            mainApplication.setupApolloClient();
        }

        ApolloClient apolloClient = getApolloClient(context);

        // Only a connected device clears the banner and waiting flag here; the query below is
        // dispatched either way.
        if (WidgetUtils.isNetworkConnected(context) && WidgetUtils.isInternetConnected()) {
            WidgetUtils.setBanner(context, false);
            WidgetUtils.setWaiting(context, false);
            performUpdate(context, null, true);
        }

        if (apolloClient != null) {
            WidgetUtils.setLoading(context, false);

            // The generator looks the client up again when it runs, so a call sent after a renewal
            // in GuardedCall uses the client the application holds at that moment.
            GuardedCall<CurrentUserQuery.Data> guardedCurrentUserCall = new GuardedCall<>(context, apolloClient,
                () -> getApolloClient(context).query(CurrentUserQuery.builder().build())
            );

            guardedCurrentUserCall.dispatch(new ApolloCall.Callback<CurrentUserQuery.Data>() {
                @Override
                public void onResponse(@NonNull Response<CurrentUserQuery.Data> response) {
                        response.errors();
                        if (!response.hasErrors()) {
                            handleResponse(context, response);
                            performUpdate(context, null, true);
                        } else {
                            // Only the UNAUTHENTICATED code signs the user out; other GraphQL
                            // errors leave stored access points and views unchanged.
                            String code = ApolloUtils.getApolloCode(response);

                            if ("UNAUTHENTICATED".equals(code)) {
                                WidgetUtils.clearAuthentication(context);

                                Intent intent = new Intent(context, ChirpAppWidgetProvider.class);
                                intent.setAction(ACTION_LOGOUT);
                                // The logout broadcast returns to this provider's onReceive, which
                                // removes the stored access points on either of its sign-out
                                // paths.
                                context.sendBroadcast(intent);
                                performUpdate(context, null, true);
                            }
                        }
                }

                @Override
                public void onFailure(@NonNull ApolloException e) {
                    // A transport failure only sets the red banner; no redraw is requested here,
                    // so it shows on the next update.
                    WidgetUtils.setBanner(context, true, e.getMessage(), "red");

                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Counts down the access point's timeout, 5000 ms if none is set, in 250 ms ticks, with
     * autoLockingIn holding the remaining whole seconds.
     */
    private CountDownTimer createTimer(Context context, AccessPoint favorite) {
        int initialTimeout = (favorite.timeout != null) ? favorite.timeout : 5000;

        return new CountDownTimer(initialTimeout, 250) {
            public void onTick(long millisUntilFinished) {
                int currentTimeout = (favorite.autoLockingIn == null) ? initialTimeout : favorite.autoLockingIn;
                // Only a change in the rounded second count stores and redraws. With 5000 ms: at
                // 4750 ms it rounds to 5 and, autoLockingIn being null, differs from 5000, so 5 is
                // stored; at 4500 ms it is still 5 and skipped; at 4250 ms 4 is stored.
                int millis = (int) Math.round(millisUntilFinished / 1000.0);

                if (currentTimeout != millis) {
                    favorite.setAutoLockingIn(millis);
                    DataUtils.setAccessPoint(context, favorite);
                    // false only reloads list data, which is enough for the seconds shown on the
                    // row.
                    performUpdate(context, null, false);
                }
            }

            public void onFinish() {
                // When time runs out the unlocking and waiting flags and the point's locking mark
                // are cleared, stored and the views rebuilt.
                WidgetUtils.setUnlocking(context, false);
                WidgetUtils.setWaiting(context, false);
                favorite.locking = false;

                DataUtils.setAccessPoint(context, favorite);
                performUpdate(context, null, true);
            }
        };
    }

    private CountDownTimer createBannerTimer(Context context) {
        // Keeps a banner for about three seconds; finishing lowers ACTIVE_BANNERS and clears the
        // banner only when no other banner timer is still counted.
        return new CountDownTimer(3000, 3000) {

            public void onTick(long millisUntilFinished) {
                ACTIVE_BANNERS += 1;

                performUpdate(context, null, true);
            }

            public void onFinish() {
                ACTIVE_BANNERS -= 1;

                if (ACTIVE_BANNERS == 0) {
                    WidgetUtils.setBanner(context, false);
                    performUpdate(context, null, true);
                }
            }
        };
    }

    /**
     * Sends the unlock mutation through GuardedCall, so a session close to expiry is renewed
     * first; a point without reservation or bypass is only redrawn.
     */
    public void unlock(Context context, @NonNull AccessPoint favorite) {
        if (favorite.canBypassReservation() || favorite.hasActiveReservation()) {
            CountDownTimer timer = createTimer(context, favorite);
            CountDownTimer bannerTimer = createBannerTimer(context);
            // Bound to the calling thread's looper; the response callbacks post timer starts
            // through it so the countdowns run on that thread, not on the one delivering the
            // response.
            Handler handler = new Handler(Looper.myLooper());
            ApolloClient apolloClient = getApolloClient(context);

            GuardedCall<UnlockAccessPointMutation.Data> guardedUnlockCall = new GuardedCall<>(context, apolloClient,
                () -> {
                    UnlockAccessPointInput unlockAccessPointInput = UnlockAccessPointInput.builder()
                        .accessPointId(favorite.accessPointId)
                        .unlockMethod(UnlockMethod.WIDGET_FAVORITES)
                        .build();

                    UnlockAccessPointMutation unlockAccessPointMutation = UnlockAccessPointMutation.builder()
                        .input(unlockAccessPointInput)
                        .build();

                    return getApolloClient(context).mutate(unlockAccessPointMutation);
                }
            );

            guardedUnlockCall.dispatch(new ApolloCall.Callback<UnlockAccessPointMutation.Data>() {
                @Override
                public void onResponse(@NonNull Response<UnlockAccessPointMutation.Data> response) {
                    UnlockAccessPointMutation.Data data = response.data();

                    // Success needs both no errors and data. An errors-only response shows the
                    // first error's message; a response with neither data nor errors changes
                    // nothing.
                    if (!response.hasErrors() && data != null) {
                        // unlocking and locking=true are stored before the countdown starts, and
                        // its onFinish clears both.
                        WidgetUtils.setUnlocking(context, true);
                        favorite.locking = true;
                        DataUtils.setAccessPoint(context, favorite);
                        handler.post(timer::start);
                    } else if (response.errors().size() > 0) {
                        WidgetUtils.setBanner(context, true, response.errors().get(0).message(), "red");
                        handler.post(bannerTimer::start);
                    }
                }

                @Override
                public void onFailure(@NonNull ApolloException e) {
                    WidgetUtils.setBanner(context, true, e.getMessage(), "red");
                    handler.post(bannerTimer::start);
                    e.printStackTrace();
                }
            });
        } else {
            performUpdate(context, null, true);
        }
    }
}
