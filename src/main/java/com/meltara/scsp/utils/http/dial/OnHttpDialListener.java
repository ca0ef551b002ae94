/*
 * Callback interface with a no-argument start hook and a finish hook that receives an HttpDialData
 * result.
 */
package com.meltara.scsp.utils.http.dial;

public interface OnHttpDialListener {
    void onStart();
    void onFinish(HttpDialData data);
}
