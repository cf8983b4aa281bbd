/* Stand-in for the Flutter embedding (the host, served by no registry): only what this project calls. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Joins the platform's end of every channel to Dart's end, in this process. */
public class DartExecutor {
    /**
     * Messages pass as objects, and a handler that is already set runs at once on the sender's
     * thread, with no Dart runtime; Flutter's executor runs Dart and delivers encoded bytes
     * asynchronously.
     */
    private final End platform = new End();
    private final End dart = new End();

    public DartExecutor() {
        platform.peer = dart;
        dart.peer = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** Dart's end of the channels, played by whoever plays the Dart side. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    private static final class End implements BinaryMessenger {
        private End peer;
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        private final Map<String, List<Runnable>> buffered = new HashMap<>();

        @Override
        public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
                return;
            }
            handlers.put(channel, handler);
            List<Runnable> waiting = buffered.remove(channel);
            if (waiting != null) waiting.forEach(Runnable::run);
        }

        @Override
        public void send(String channel, MethodCall message, MethodChannel.Result reply) {
            MethodChannel.MethodCallHandler handler;
            synchronized (peer) {
                handler = peer.handlers.get(channel);
                if (handler == null) {
                    // Kept without limit here, while Flutter's channel buffers hold only a bounded
                    // number of messages per channel.
                    peer.buffered.computeIfAbsent(channel, k -> new ArrayList<>()).add(() -> send(channel, message, reply));
                    return;
                }
            }
            handler.onMethodCall(message, reply != null ? reply : IGNORED);
        }
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };
}
