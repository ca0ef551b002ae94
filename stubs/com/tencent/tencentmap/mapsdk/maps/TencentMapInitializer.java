// Stand-in for the Tencent map SDK's initializer (a renderer, not rebuilt here): the privacy
// consent is taken; a plain stand-in has nothing to hold back.
package com.tencent.tencentmap.mapsdk.maps;

public final class TencentMapInitializer {
    private TencentMapInitializer() {
    }

    public static void setAgreePrivacy(boolean agree) {
    }
}
