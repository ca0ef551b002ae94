/*
 * Callbacks of a verification: start, success with SpeedupData, or a failure code and message.
 */
package com.meltara.ssop.function.verify;

import com.meltara.ssop.function.speedup.data.SpeedupData;

public interface OnVerifyListener {

    void onVerifyStart();

    void onVerifySuccess(SpeedupData data);

    void onVerifyFail(int code, String msg);
}
