/* Stand-in for the Flutter embedding (the host, served by no registry): only what this project calls. */
package io.flutter.plugin.common;

/** Dart listens with the call "listen" and stops with "cancel"; each event reaches Dart as "event". */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (call, result) -> {
            if (call.method.equals("listen")) {
                handler.onListen(call.arguments, event -> messenger.send(name, new MethodCall("event", event), null));
            } else {
                handler.onCancel(call.arguments);
            }
            result.success(null);
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
