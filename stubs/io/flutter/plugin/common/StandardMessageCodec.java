// Stand-in for Flutter's standard message codec (a host that can't be had here): calls stay in
// the process, so values pass as they are; only the instance that the code hands on is needed.
package io.flutter.plugin.common;

/**
 * Flutter's codec encodes and decodes values. This stub has no methods.
 */
public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {
    }
}
