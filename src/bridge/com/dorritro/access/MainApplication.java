package com.dorritro.access;

import android.app.Application;

import com.apollographql.apollo.ApolloClient;
import com.dorritro.access.utils.ApolloUtils;

/**
 * Stands in for src/main/java's MainApplication while that is out of the build (it needs every
 * module's package). The widgets and the hands-free service cast the application to
 * MainApplication for its GraphQL client: this has those members as MainApplication has them, and
 * nothing of React Native. The pom copies it only while MainApplication.java is left out.
 */
public class MainApplication extends Application {
    private ApolloClient apolloClient;

    public void setupApolloClient() {
        try {
            apolloClient = ApolloUtils.createApolloClient(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetApolloClient() {
        apolloClient = null;
    }

    public ApolloClient getApolloClient() {
        if (apolloClient == null) setupApolloClient();
        return apolloClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setupApolloClient();
    }
}
