// Stand-in for share_plus's lazily computed file provider authority.
package dev.fluttercommunity.plus.share;

import android.content.Context;

import app.plugin.PluginHandler;

/** Supplies share_plus's file provider authority: the package name plus ".flutter.share_provider". */
public final class ProviderAuthoritySupplier implements kotlin.jvm.functions.Function0<String> {
    private final PluginHandler share;

    public ProviderAuthoritySupplier(PluginHandler share) {
        this.share = share;
    }

    @Override
    public String invoke() {
        Context context = share.holder != null ? (Context) share.holder : (Context) share.host;
        return context.getPackageName() + ".flutter.share_provider";
    }
}
