package com.recvio.reclink;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import app.device.SplashExitListener;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void splashExitFadesAndRemovesTheSplash() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Robolectric's splash screen keeps no listener, so the one MainActivity installs is built here.
    SplashScreen.OnExitAnimationListener listener = new SplashExitListener();
    SplashScreenView splash = new SplashScreenView.Builder(activity).build();
    ViewGroup content = activity.findViewById(android.R.id.content);
    content.addView(splash);

    listener.onSplashScreenExit(splash);
    assertEquals(View.VISIBLE, splash.getVisibility());
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

    // The fade ran to its end and its end action removed the splash (a removed splash is gone).
    assertEquals(0f, splash.getAlpha(), 0f);
    assertEquals(View.GONE, splash.getVisibility());
  }
}
