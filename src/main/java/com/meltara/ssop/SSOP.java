/*
 * Gives callers one object that starts six network operations: status query, product fetch, trail,
 * speed-up, stop speed-up and verify. Each operation goes to its own worker, which is created on
 * the first call to its method and kept in a field so later calls reuse it. Every start method
 * first requires MeltaRa.getUserInfo() to be non-null. release() tears down whichever workers
 * exist and clears their fields.
 */
package com.meltara.ssop;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.ssop.function.product.IProduct;
import com.meltara.ssop.function.product.OnProductListener;
import com.meltara.ssop.function.product.ProductImpl;
import com.meltara.ssop.function.query.IQuery;
import com.meltara.ssop.function.query.OnQueryListener;
import com.meltara.ssop.function.query.QueryImpl;
import com.meltara.ssop.function.speedup.ISpeedup;
import com.meltara.ssop.function.speedup.OnSpeedupListener;
import com.meltara.ssop.function.speedup.SpeedupImpl;
import com.meltara.ssop.function.stopspeedup.IStopSpeedup;
import com.meltara.ssop.function.stopspeedup.OnStopSpeedupListener;
import com.meltara.ssop.function.stopspeedup.StopSpeedupImpl;
import com.meltara.ssop.function.trail.ITrail;
import com.meltara.ssop.function.trail.OnTrailListener;
import com.meltara.ssop.function.trail.TrailImpl;
import com.meltara.ssop.function.verify.IVerify;
import com.meltara.ssop.function.verify.OnVerifyListener;
import com.meltara.ssop.function.verify.VerifyImpl;

/**
 * 网络接口入口类
 */

public class SSOP implements ISSOP {

    /**
     * Each field stays null until its start method first runs and goes back to null after
     * release(). Separate instances of this class never share workers.
     */
    private IQuery query;
    private IProduct product;
    private ITrail trail;
    private ISpeedup speedup;
    private IStopSpeedup stopSpeedup;
    private IVerify verify;


    /**
     * Private, so instances come only from newInstance().
     */
    private SSOP() {
    }

    public static SSOP newInstance() {
        return new SSOP();
    }

    /**
     * 查询状态
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void startQuery(Context context, OnQueryListener l) {
        // With no user info the call returns at once. No worker is created, and the listener gets
        // neither a start nor a failure callback.
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        // Created once and then reused. A second startQuery made while the first is still in
        // flight reaches the same QueryImpl, whose running check drops the new call.
        if (query == null) {
            query = new QueryImpl();
        }
        query.startQuery(context, l);
    }

    /**
     * 获取可用产品
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void getProduct(Context context, OnProductListener l) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        // Same create-then-reuse pattern as startQuery. ProductImpl likewise ignores a call made
        // while its previous request is unfinished.
        if (product == null) {
            product = new ProductImpl();
        }
        product.getProduct(context, l);
    }

    /**
     * 提速试用
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void startTrail(Context context, OnTrailListener l) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (trail == null) {
            trail = new TrailImpl();
        }
        trail.startTrail(context, l);
    }

    /**
     * 提速
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void startSpeedup(Context context, OnSpeedupListener l) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (speedup == null) {
            speedup = new SpeedupImpl();
        }
        speedup.startSpeedup(context, l);
    }

    /**
     * 停止提速
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void startStopSpeedup(Context context, OnStopSpeedupListener l) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (stopSpeedup == null) {
            stopSpeedup = new StopSpeedupImpl();
        }
        stopSpeedup.startStopSpeedup(context, l);
    }

    /**
     * 验证
     *
     * @param context 上下文
     * @param l       回调
     */
    @Override
    public void startVerify(Context context, OnVerifyListener l) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        // The verify worker follows the same create-once rule and is released along with the
        // others.
        if (verify == null) {
            verify = new VerifyImpl();
        }
        verify.startVerify(context, l);
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        // Releases each worker that was created and nulls its field, which drops its listener and
        // makes the next start call build a fresh worker. Workers never created are skipped, and a
        // second release() finds every field null and does nothing.
        if (query != null) {
            query.release();
            query = null;
        }
        if (trail != null) {
            trail.release();
            trail = null;
        }
        if (speedup != null) {
            speedup.release();
            speedup = null;
        }
        if (stopSpeedup != null) {
            stopSpeedup.release();
            stopSpeedup = null;
        }
        if (product != null) {
            product.release();
            product = null;
        }
        if (verify != null){
            verify.release();
            verify = null;
        }
    }
}
