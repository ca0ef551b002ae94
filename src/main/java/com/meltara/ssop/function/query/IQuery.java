/*
 * Queries the speed-up state, reported as SpeedupData to OnQueryListener.
 */
package com.meltara.ssop.function.query;

import android.content.Context;

public interface IQuery {

    void startQuery(Context context, OnQueryListener l);

    void release();
}
