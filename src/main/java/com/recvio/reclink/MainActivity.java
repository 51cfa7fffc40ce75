package com.recvio.reclink;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.device.BleBridge;
import app.device.SplashExitListener;
import app.device.ThumbnailChannelHandler;
import app.device.WifiChannel;
import app.plugin.PluginHandler;

import dev.fluttercommunity.plus.share.ShareMethodHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import rec.link.vlc.RecLinkVlcPlayerPlugin;

/**
 * The app's start: creates each handler once on the engine's messenger and textures and registers
 * it on its channel.
 */
public class MainActivity extends FlutterActivity {
  public WifiChannel wifiChannel;
  public ThumbnailChannelHandler thumbnails;
  public ShareMethodHandler share;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= 31) {
      getSplashScreen().setOnExitAnimationListener(new SplashExitListener());
    }
  }

  @Override
  public void configureFlutterEngine(FlutterEngine engine) {
    // Wi-Fi: method channel reclink/wifi, state events on reclink/wifi/state.
    wifiChannel = new WifiChannel(this);
    new MethodChannel(engine.messenger, "reclink/wifi").setMethodCallHandler(wifiChannel);
    new EventChannel(engine.messenger, "reclink/wifi/state").setStreamHandler(wifiChannel);
    // Jieli live player: registers itself on reclink/jieli_player.
    new PluginHandler(this, engine.messenger, engine.textures);
    // Jieli cover thumbnails: registers itself on reclink/jieli_thumbnail.
    thumbnails = new ThumbnailChannelHandler(engine.messenger);
    // BLE: registers itself on reclink/ble and reclink/ble/events.
    new BleBridge(this, engine.messenger);
    // share_plus: method channel dev.fluttercommunity.plus/share.
    share = new ShareMethodHandler(engine.messenger, this);
    engine.addPlugin(new RecLinkVlcPlayerPlugin());
  }

  @Override
  public void cleanUpFlutterEngine(FlutterEngine engine) {
    thumbnails.dispose();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    wifiChannel.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // share_plus outcome, request 22643.
    share.manager.onActivityResult(requestCode, resultCode, data);
  }
}
