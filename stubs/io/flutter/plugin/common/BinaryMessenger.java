/*
 * Stand-in for the Flutter embedding's BinaryMessenger (the host that loads this code; not served).
 * Channels reach the Dart side through it; DartExecutor is the plain Dart side used here.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
