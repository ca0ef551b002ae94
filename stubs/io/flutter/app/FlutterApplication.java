// Stand-in for the Flutter engine's Application base class (a host that can't be had here):
// a plain Application, with only what the project's App uses.
package io.flutter.app;

import android.app.Application;

/**
 * This body is empty. Flutter's FlutterApplication starts the Flutter loader's initialization in
 * onCreate.
 */
public class FlutterApplication extends Application {
}
