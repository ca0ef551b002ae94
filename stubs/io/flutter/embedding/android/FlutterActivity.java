// Stand-in for the Flutter embedding's FlutterActivity (a host that can't be had here): a plain
// Activity that makes its engine as it is created; the Dart UI it would show is played by the
// console in stubs/console.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's FlutterActivity, this runs no Dart and sets no view.
        flutterEngine = new FlutterEngine(this);
    }

    protected FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
