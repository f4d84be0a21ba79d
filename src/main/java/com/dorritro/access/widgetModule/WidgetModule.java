/*
 * Lets React Native JavaScript ask the ChirpSmartFobWidget class to reload: reload builds an
 * explicit broadcast intent with a reload action, hands it to sendIntent and resolves the promise
 * with null.
 */
package com.dorritro.access.widgetModule;

import android.content.Intent;

import com.dorritro.access.widget.ChirpSmartFobWidget;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class WidgetModule extends ReactContextBaseJavaModule {

    WidgetModule(ReactApplicationContext context) {
        super(context);
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so changing it breaks callers.
        return "WidgetModule";
    }

    @ReactMethod
    public void reload(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        Intent intent = new Intent(context, ChirpSmartFobWidget.class);
        intent.setAction("RELOAD_SMART_FOB_WIDGET");
        sendIntent(intent);
        // Resolves once the broadcast is queued; sendBroadcast is asynchronous, so resolving does
        // not mean the receiver has run.
        promise.resolve(null);
    }


    @ReactMethod
    public void sendIntent(Intent intent) {
        ReactApplicationContext context = getReactApplicationContext();
        context.sendBroadcast(intent);
    }

}
