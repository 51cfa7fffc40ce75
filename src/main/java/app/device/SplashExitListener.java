/*
 * Runs the splash-screen exit animation. If the view has an icon, the icon shrinks to 94% and
 * fades out over 180 ms, while the whole splash view fades over 220 ms on a decelerating curve.
 */
package app.device;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import app.tasks.DispatchTask;

/**
 * 开屏页退场动画：把系统闪屏图标平滑缩小淡出，同时淡掉整个闪屏页。
 */
public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {

    @Override
    public final void onSplashScreenExit(SplashScreenView splashScreenView) {
        View iconView = splashScreenView.getIconView();
        if (iconView != null) {
            iconView.animate()
                    .scaleX(0.94f)
                    .scaleY(0.94f)
                    .alpha(0f)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
        // The view fade outlasts the icon animation by 40 ms, and a DispatchTask holding the view
        // runs only when this longer fade ends.
        splashScreenView.animate()
                .alpha(0f)
                .setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(new DispatchTask(22, splashScreenView)).start();
    }
}
