/*
 * Speed-up callbacks: start, the service's SpeedupData answer, or a code and message.
 */
package com.meltara.ssop.function.speedup;

import com.meltara.ssop.function.speedup.data.SpeedupData;

public interface OnSpeedupListener {

    void onSpeedupStart();

    void onSpeedupSuccess(SpeedupData data);

    void onSpeedupFail(int code, String msg);
}
