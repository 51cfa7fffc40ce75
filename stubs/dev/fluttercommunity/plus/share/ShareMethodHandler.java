// Stand-in for share_plus's MethodCallHandler on its channel.
package dev.fluttercommunity.plus.share;

import android.app.Activity;

import java.util.Map;

import app.plugin.PluginHandler;

/**
 * share_plus's method channel glue: "share" on dev.fluttercommunity.plus/share runs
 * PluginHandler kind 5 for the activity and is answered with the share's outcome (the chosen
 * target or the unavailable value) once the chooser returns, or with "Share failed" and the
 * failure's message.
 */
public final class ShareMethodHandler implements t1.l_2 {
    public static final String CHANNEL = "dev.fluttercommunity.plus/share";

    public final f1.d_2 manager = new f1.d_2();
    public final PluginHandler share;

    public ShareMethodHandler(t1.f_2 messenger, Activity activity) {
        share = new PluginHandler(activity.getApplicationContext(), manager);
        share.holder = activity;
        new B0.m_2(messenger, CHANNEL, 21).L(this);
    }

    @Override
    public void k(j1.n_2 call, s1.i_2 result) {
        if (!"share".equals(call.f)) {
            result.b();
            return;
        }
        if (!manager.begin(result)) {
            return;
        }
        try {
            share.share((Map) call.g);
        } catch (Throwable failure) {
            manager.clear();
            result.a("Share failed", failure.getMessage(), null);
        }
    }
}
