package com.dorritro.access;

import com.facebook.react.ReactActivity;

/**
 * The React Native activity the widgets and notifications open.
 */
public class MainActivity extends ReactActivity {
    /**
     * The name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        return "ChirpAccess";
    }
}
