/*
 * Stop callbacks: start, success with the service's SpeedupData, or failure with code and message.
 */
package com.meltara.ssop.function.stopspeedup;

import com.meltara.ssop.function.speedup.data.SpeedupData;

public interface OnStopSpeedupListener {

    void onStopSpeedupStart();

    void onStopSpeedupSuccess(SpeedupData data);

    void onStopSpeedupFail(int code, String msg);
}
