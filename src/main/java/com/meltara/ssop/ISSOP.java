/*
 * Puts each order-service operation behind one type. Each start or get call takes a Context and a
 * listener of its own type, so results come back through callbacks rather than return values. The
 * query, speed-up and stop calls all report a SpeedupData.
 */
package com.meltara.ssop;

import android.content.Context;

import com.meltara.ssop.function.product.OnProductListener;
import com.meltara.ssop.function.query.OnQueryListener;
import com.meltara.ssop.function.speedup.OnSpeedupListener;
import com.meltara.ssop.function.stopspeedup.OnStopSpeedupListener;
import com.meltara.ssop.function.trail.OnTrailListener;
import com.meltara.ssop.function.verify.OnVerifyListener;

/**
 * 提速订单接口
 */
public interface ISSOP {

    void startQuery(Context context, OnQueryListener l);

    void getProduct(Context context, OnProductListener l);

    void startTrail(Context context, OnTrailListener l);

    void startSpeedup(Context context, OnSpeedupListener l);

    void startStopSpeedup(Context context, OnStopSpeedupListener l);

    void startVerify(Context context, OnVerifyListener l);

    void release();
}
