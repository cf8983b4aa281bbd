/* Stand-in for the Flutter embedding (the host, served by no registry): only what this project calls. */
package io.flutter.plugin.common;

/**
 * One end of the in-process link between the platform and Dart. Messages stay objects: a channel's
 * message is a MethodCall and its reply a Result. A message to an end with no handler for its
 * channel is kept until a handler is set, as Flutter's channel buffers keep it.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall message, MethodChannel.Result reply);
}
