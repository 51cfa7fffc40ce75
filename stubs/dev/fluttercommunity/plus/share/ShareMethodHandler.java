// Stand-in for share_plus's MethodCallHandler on its channel.
package dev.fluttercommunity.plus.share;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import app.plugin.PluginHandler;

/**
 * share_plus's method channel glue: "share" on dev.fluttercommunity.plus/share runs
 * PluginHandler kind 5 for the activity and is answered with the share's outcome (the chosen
 * target or the unavailable value) once the chooser returns, or with "Share failed" and the
 * failure's message.
 */
public final class ShareMethodHandler implements MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "dev.fluttercommunity.plus/share";

    public final ShareSuccessManager manager = new ShareSuccessManager();
    public final PluginHandler share;

    public ShareMethodHandler(BinaryMessenger messenger, Activity activity) {
        share = new PluginHandler(activity.getApplicationContext(), manager);
        share.holder = activity;
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"share".equals(call.method)) {
            result.notImplemented();
            return;
        }
        if (!manager.begin(result)) {
            return;
        }
        try {
            share.share((Map) call.arguments);
        } catch (Throwable failure) {
            manager.clear();
            result.error("Share failed", failure.getMessage(), null);
        }
    }
}
