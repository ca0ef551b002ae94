/*
 * Gives callers one object through which they start and stop the SDK's network functions: operator
 * lookup, ping, TCP and speed tests, query, trail, speedup, stop-speedup, product and verify. Each
 * start method creates its implementation on first use, keeps it in a field and forwards the
 * context, any input data and the listener to it. startSpeedTest also turns an optional SCSPConfig
 * into an SSMPConfig with clamped values. release shuts the kept implementations down so a later
 * start builds new ones.
 */
package com.meltara.scsp;

import android.content.Context;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.function.operator.IOperator;
import com.meltara.basis.function.operator.OnOperatorListener;
import com.meltara.basis.function.operator.OperatorProvider;
import com.meltara.basis.function.operator.data.OperatorData;
import com.meltara.scsp.speedtest.ISpeedTest;
import com.meltara.scsp.speedtest.OnSpeedTestListener;
import com.meltara.scsp.speedtest.SpeedTestController;
import com.meltara.ssmp.SSMPConfig;
import com.meltara.ssmp.function.node.data.NodePingData;
import com.meltara.ssmp.function.node.data.NodeTcpData;
import com.meltara.ssmp.function.ping.IPing;
import com.meltara.ssmp.function.ping.OnPingListener;
import com.meltara.ssmp.function.ping.PingExecutor;
import com.meltara.ssmp.function.tcp.ITcp;
import com.meltara.ssmp.function.tcp.OnTcpListener;
import com.meltara.ssmp.function.tcp.TcpSpeedTester;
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
 * <p/>
 * 功能：对外的接口类
 */
public class ISCSP {

    /**
     * The constructor is private, so this factory is the only way to get an instance. Each call
     * returns a separate instance with its own implementations.
     */
    public static ISCSP newInstance() {
        return new ISCSP();
    }

    private ISCSP() {

    }

    /**
     * Each implementation field stays null until its start method first passes the user check, and
     * later starts reuse that same object.
     */
    private IOperator mOperator;

    private IPing mPing;

    private ISpeedTest mSpeedTest;

    private ITcp mTcp;

    private IQuery mQuery;

    private ITrail mTrail;

    private ISpeedup mSpeedup;

    private IStopSpeedup mStopSpeedup;

    private IProduct mProduct;

    private IVerify mVerify;

    /**
     * 获取运营商信息
     */
    public void getOperator(Context context, OnOperatorListener onOperatorListener) {
        // Every start method below does nothing, and notifies no listener, until a user is known
        // to MeltaRa.
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mOperator == null) {
            mOperator = new OperatorProvider();
        }
        mOperator.getOperator(context, onOperatorListener);

    }

    /**
     * Stop calls do nothing before the matching start has created its implementation, or after
     * release.
     */
    public void stopGetOperator() {
        if (mOperator != null) {
            mOperator.stopGetOperator();
        }
    }

    /**
     * ping测试
     */
    public void startPingTest(Context context, NodePingData nodePingData, OnPingListener onPingListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mPing == null) {
            mPing = new PingExecutor();
        }
        mPing.startPing(context, nodePingData, onPingListener);
    }

    /**
     * Returns 0 before a speed test has created the controller, or after release. Otherwise it
     * returns whatever state the controller reports.
     */
    public int getSpeedState(){
        if(mSpeedTest != null){
           return mSpeedTest.getState();
        }
        return 0;
    }



    public void stopPingTest() {
        if (mPing != null) {
            mPing.stopPing();
        }
    }

    /**
     * tcp测试
     */
    public void startTcpTest(Context context, NodeTcpData nodeTcpData, OnTcpListener onTcpListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mTcp == null) {
            mTcp = new TcpSpeedTester();
        }
        mTcp.startTcp(context, nodeTcpData, onTcpListener);
    }

    public void stopTcpTest() {
        if (mTcp != null) {
            mTcp.stopTcp();
        }
    }

    /**
     * 测速
     */
    public void startSpeedTest(Context context, OperatorData operatorData, OnSpeedTestListener onSpeedTestListener) {
        // Passes no config, so the controller receives a null SSMPConfig.
        startSpeedTest(context, null, operatorData, onSpeedTestListener);
    }

    public void startSpeedTest(Context context, SCSPConfig scspConfig, OperatorData operatorData, OnSpeedTestListener onSpeedTestListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mSpeedTest == null) {
            mSpeedTest = new SpeedTestController();
        }
        // Stays null when no SCSPConfig is given; otherwise it carries the clamped back times and
        // the two back types.
        SSMPConfig ssmpConfig = null;
        if (scspConfig != null) {
            ssmpConfig = new SSMPConfig();
            int downloadDataBackTime = scspConfig.getDownloadDataBackTime();
            int uploadDataBackTime = scspConfig.getUploadDataBackTime();
            // The clamping writes into the caller's own scspConfig: 50 becomes 100, 20000 becomes
            // 1000, and 5000 is kept.
            if (downloadDataBackTime < 100) {
                scspConfig.setDownloadDataBackTime(100);
            } else if (downloadDataBackTime > 10000) {
                scspConfig.setDownloadDataBackTime(1000);
            }
            // The upload time follows the same rule, so 10001 becomes 1000 while 10000 stays.
            if (uploadDataBackTime < 100) {
                scspConfig.setUploadDataBackTime(100);
            } else if (uploadDataBackTime > 10000) {
                scspConfig.setUploadDataBackTime(1000);
            }
            ssmpConfig.setDownloadDataBackTime(scspConfig.getDownloadDataBackTime());
            ssmpConfig.setUploadDataBackTime(scspConfig.getUploadDataBackTime());
            ssmpConfig.setDownloadDataBackType(scspConfig.getDownloadDataBackType());
            ssmpConfig.setUploadDataBackType(scspConfig.getUploadDataBackType());
        }
        mSpeedTest.startSpeedTest(context, ssmpConfig, operatorData, onSpeedTestListener);
    }

    public void stopSpeedTest() {
        if (mSpeedTest != null) {
            mSpeedTest.stopSpeedTest();
        }
    }

    /**
     * 运营商，宽带信息查询
     */
    public void startQuery(Context context, OnQueryListener onQueryListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mQuery == null) {
            mQuery = new QueryImpl();
        }
        mQuery.startQuery(context, onQueryListener);
    }

    /**
     * 追踪
     */
    public void startTrail(Context context, OnTrailListener onTrailListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mTrail == null) {
            mTrail = new TrailImpl();
        }
        mTrail.startTrail(context, onTrailListener);
    }

    public void startSpeedup(Context context, OnSpeedupListener onSpeedupListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mSpeedup == null) {
            mSpeedup = new SpeedupImpl();
        }
        mSpeedup.startSpeedup(context, onSpeedupListener);
    }

    public void startStopSpeedup(Context context, OnStopSpeedupListener onStopSpeedupListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mStopSpeedup == null) {
            mStopSpeedup = new StopSpeedupImpl();
        }
        mStopSpeedup.startStopSpeedup(context, onStopSpeedupListener);
    }

    public void getProduct(Context context, OnProductListener onProductListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mProduct == null) {
            mProduct = new ProductImpl();
        }
        mProduct.getProduct(context, onProductListener);
    }

    public void startVerify(Context context, OnVerifyListener onVerifyListener) {
        if (MeltaRa.getUserInfo() == null) {
            return;
        }
        if (mVerify == null) {
            mVerify = new VerifyImpl();
        }
        mVerify.startVerify(context, onVerifyListener);
    }

    /**
     * Releases the operator, ping, TCP, speed test, query, trail, speedup, stop-speedup and verify
     * implementations that exist, and nulls those fields so a later start creates new ones.
     */
    public void release() {
        if (mOperator != null) {
            mOperator.release();
            mOperator = null;
        }
        if (mPing != null) {
            mPing.release();
            mPing = null;
        }
        if (mTcp != null) {
            mTcp.release();
            mTcp = null;
        }
        if (mSpeedTest != null) {
            mSpeedTest.release();
            mSpeedTest = null;
        }
        if (mQuery != null) {
            mQuery.release();
            mQuery = null;
        }
        if (mTrail != null) {
            mTrail.release();
            mTrail = null;
        }
        if (mSpeedup != null) {
            mSpeedup.release();
            mSpeedup = null;
        }
        if (mStopSpeedup != null) {
            mStopSpeedup.release();
            mStopSpeedup = null;
        }
        if (mVerify != null) {
            mVerify.release();
            mVerify = null;
        }
    }

}
