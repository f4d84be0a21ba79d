/*
 * Android application entry point that hosts the React Native runtime and owns one shared GraphQL
 * client. The React Native host combines the autolinked packages with five app-specific native
 * modules, and loads the "index" JavaScript entry. The Apollo client is built eagerly in onCreate,
 * and built again lazily by getApolloClient whenever it is null. resetApolloClient clears it so
 * that the next getApolloClient call builds a fresh one.
 */
package com.dorritro.access;

import android.app.Application;

import com.apollographql.apollo.ApolloClient;
import com.dorritro.access.talleVoModule.TalleVoPackage;
import com.dorritro.access.beaconPlusModule.BeaconPlusSdkPackage;
import com.dorritro.access.chirpReaderSdkModule.ChirpReaderSdkPackage;
import com.dorritro.access.spaceshipModule.SpaceshipPackage;
import com.dorritro.access.utils.ApolloUtils;
import com.dorritro.access.widgetModule.WidgetPackage;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

public class MainApplication extends Application implements ReactApplication {
    private final String TAG = "MainApplication";

    /**
     * Developer support follows BuildConfig.DEBUG, so it is off in this release build.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // The app's own native modules are appended after the autolinked list so that
            // JavaScript can reach them.
            packages.add(new WidgetPackage());
            packages.add(new TalleVoPackage());
            packages.add(new BeaconPlusSdkPackage());
            packages.add(new SpaceshipPackage());
            packages.add(new ChirpReaderSdkPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }
    };

    private ApolloClient apolloClient;

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Failures are only printed, and the field is assigned only on success, so after an error it
     * keeps its previous value, which may be null.
     */
    public void setupApolloClient() {
        try {
            apolloClient = ApolloUtils.createApolloClient(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces the next getApolloClient call to build a new client.
     */
    public void resetApolloClient() {
        apolloClient = null;
    }

    /**
     * Lazily retries setup when the client is null, and can still return null if that setup fails
     * again.
     */
    public ApolloClient getApolloClient() {
        if (apolloClient == null) setupApolloClient();
        return apolloClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Native libraries must be initialised before React Native uses them, and Joda time zone
        // data must be ready before any DateTime is created, so these steps run before the Apollo
        // client is built.
        SoLoader.init(this, /* native exopackage */ false);
        // Initialize the Joda library
        JodaTimeAndroid.init(this);
        // Initialize our apollo client
        this.setupApolloClient();
    }
}
