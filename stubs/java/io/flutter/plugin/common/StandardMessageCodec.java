/* Stand-in for the Flutter embedding (the host, served by no registry): only what this project calls. */
package io.flutter.plugin.common;

/** The creation arguments of a platform view arrive as objects here, so nothing is encoded. */
public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
