/*
 * Query callbacks: start, success with a SpeedupData, or failure with code and message.
 */
package com.meltara.ssop.function.query;

import com.meltara.ssop.function.speedup.data.SpeedupData;

public interface OnQueryListener {

    void onQueryStart();

    void onQuerySuccess(SpeedupData data);

    void onQueryFail(int code, String msg);
}
