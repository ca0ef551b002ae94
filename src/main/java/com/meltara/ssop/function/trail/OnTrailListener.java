/*
 * Callbacks of a trail run: start, success with SpeedupData, or a failure code and message.
 */
package com.meltara.ssop.function.trail;

import com.meltara.ssop.function.speedup.data.SpeedupData;

public interface OnTrailListener {

    void onTrailStart();

    void onTrailSuccess(SpeedupData data);

    void onTrailFail(int code, String msg);
}
