/*
 * Runs OperatorProvider against the local BasisApi back-end that TestSdk.start launches, recording
 * each listener callback in order. It checks three cases: a normal lookup, a stopGetOperator right
 * after the request, and a back-end that is down. The stopped lookup must end with cancel and
 * never report success or fail. The down back-end must yield fail with code 10201. Results arrive
 * on the main looper, so each test waits with TestSdk.await. tearDown brings the port back up so
 * that later tests see a working server.
 */
package com.meltara.basis.function.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meltara.basis.TestSdk;
import com.meltara.basis.function.operator.data.OperatorData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.BasisApi;
import console.AppRunner;

import java.util.ArrayList;
import java.util.List;

/** The carrier and place of the device's IP, from the back-end's IP query. */
@RunWith(AppRunner.class)
public class OperatorProviderTest {
    /**
     * Callback names in arrival order; data, code and msg hold the payload of the last success or
     * fail.
     */
    private final List<String> events = new ArrayList<>();
    private OperatorData data;
    private int code;
    private String msg;

    private final OnOperatorListener listener = new OnOperatorListener() {
        @Override
        public void onGetOperator() {
            events.add("start");
        }

        @Override
        public void onGetOperatorSuccess(OperatorData d) {
            data = d;
            events.add("success");
        }

        @Override
        public void onGetOperatorCancel() {
            events.add("cancel");
        }

        @Override
        public void onGetOperatorFail(int c, String m) {
            code = c;
            msg = m;
            events.add("fail");
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
    }

    @After
    public void tearDown() {
        Backend.setDown(BasisApi.PORT, false);
    }

    @Test
    public void givesTheCarrierAndPlaceOfTheRequestingIp() throws Exception {
        new OperatorProvider().getOperator(RuntimeEnvironment.getApplication(), listener);
        // Two events means start plus exactly one outcome.
        TestSdk.await(() -> events.size() == 2);
        assertEquals(List.of("start", "success"), events);
        // 127.0.0.1 lies in the table's first range
        assertEquals("M", data.getOptType());
        assertEquals("中国移动", data.getOptName());
        assertEquals("110000", data.getProvinceCode());
        assertEquals("北京市", data.getProvinceName());
    }

    @Test
    public void aStopEndsTheLookupWithACancelOnly() throws Exception {
        OperatorProvider provider = new OperatorProvider();
        provider.getOperator(RuntimeEnvironment.getApplication(), listener);
        // Called before any reply can have arrived, so the stop overlaps the request still in
        // flight.
        provider.stopGetOperator();
        TestSdk.await(() -> events.contains("cancel"));
        Thread.sleep(1500); // long enough for an answer already on its way
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel must still be the last event after the wait, so a late reply was dropped rather
        // than delivered.
        assertEquals("cancel", events.get(events.size() - 1));
        assertFalse(events.contains("success") || events.contains("fail"));
    }

    @Test
    public void aRefusingServerGivesTheCodesError() throws Exception {
        // Makes the server on BasisApi.PORT refuse requests for this test only; tearDown restores
        // it.
        Backend.setDown(BasisApi.PORT, true);
        new OperatorProvider().getOperator(RuntimeEnvironment.getApplication(), listener);
        TestSdk.await(() -> events.size() == 2);
        assertEquals(List.of("start", "fail"), events);
        assertEquals(10201, code);
        assertEquals("获取运营商为空", msg);
    }
}
