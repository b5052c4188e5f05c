package com.cn.sylaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cn.sylaren.app.smartsocket.socket.SocketPluginImpl;
import com.cn.sylaren.iot.android.smartsocket.NettyService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the plug-in's host, the Cordova app on Android: Robolectric's Android with Cordova's own
 * CordovaInterfaceImpl and CordovaWebViewImpl on the system engine, the socket plug-in registered in it.
 * It records what the page receives (each callback's result and each javascript: URL the WebView loads)
 * and, as Android does, starts and stops the services that the plug-in asks for.
 */
public class CordovaHost {

    /** What the page received, in order. */
    public final List<String> page = new CopyOnWriteArrayList<>();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CordovaWebViewImpl webView;
    private final CordovaPlugin plugin;
    private ServiceController<NettyService> service;
    private int callbackIds;

    public CordovaHost() {
        SystemWebView view = new SystemWebView(activity) {
            @Override
            public void loadUrl(String url) {
                page.add(url);
                super.loadUrl(url);
            }
        };
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(view));
        // registered by class name, as config.xml does: Cordova makes the plug-in when it is first asked for
        webView.init(new CordovaInterfaceImpl(activity), Collections.singletonList(
                new PluginEntry("Socket", SocketPluginImpl.class.getName(), false)), new CordovaPreferences());
        plugin = webView.getPluginManager().getPlugin("Socket");
    }

    /** Calls an action as the page does; returns "OK <message>" or "ERROR <message>" from its callback. */
    public String exec(String action, Object... args) throws Exception {
        String[] result = {"no result"};
        CallbackContext callback = new CallbackContext("Socket" + (++callbackIds), webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                String message = pluginResult.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                        ? pluginResult.getStrMessage() : pluginResult.getMessage();
                result[0] = PluginResult.Status.values()[pluginResult.getStatus()] + " " + message;
                page.add(action + " -> " + result[0]);
            }
        };
        plugin.execute(action, new JSONArray(Arrays.asList(args)), callback);
        // Only one service start is taken per call, and only after execute returns; Android starts
        // each requested service itself.
        Intent started = shadowOf(activity).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(NettyService.class, started).create().startCommand(0, 1);
        }
        // Any stop request destroys the one service held here, whichever service it names; Android
        // stops only the named one.
        if (shadowOf(activity).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        return result[0];
    }

    /** Runs the main looper until the page has received something that contains text; false on timeout. */
    public boolean await(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (String received : page) {
                if (received.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
