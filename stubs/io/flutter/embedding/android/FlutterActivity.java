// Stand-in for the Flutter engine (not the real Flutter embedding): the activity host that creates a
// FlutterEngine in onCreate, hands it to configureFlutterEngine, and to cleanUpFlutterEngine in onDestroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }

    /** The engine of this activity; the Dart side reaches its messenger through it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Empty in this stub, unlike Flutter's FlutterActivity, whose version registers the generated
     * plugins with the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }
}
