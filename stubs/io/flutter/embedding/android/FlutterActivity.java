// Stand-in for the Flutter engine's FlutterActivity: owns one engine for its lifetime.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(engine);
        engine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    /**
     * Empty in this stub, unlike Flutter's, which registers the app's generated plugins here.
     */
    public void configureFlutterEngine(FlutterEngine engine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine engine) {
    }
}
