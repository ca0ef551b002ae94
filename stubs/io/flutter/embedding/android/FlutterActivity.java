// Stand-in for the Flutter embedding's FlutterActivity (a host that can't be had here): a plain
// Activity; the Dart UI it would show is played by the console in stubs/console.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * This body is empty. Flutter's FlutterActivity creates a FlutterEngine and shows the Dart UI.
 */
public class FlutterActivity extends Activity {
}
