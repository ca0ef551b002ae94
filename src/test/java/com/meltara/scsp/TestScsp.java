package com.meltara.scsp;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltara.basis.TestSdk;
import com.meltara.scsp.data.ConfigData;
import com.meltara.scsp.utils.AesUtil;
import com.meltara.scsp.utils.SpUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import backend.KafkaBroker;
import backend.ScspApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The SCSP start that the scsp tests begin from, and what they read back. */
public final class TestScsp {
    private TestScsp() {
    }

    /** Sets a static field of a class (SCSP keeps its first start for the process). */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones, and
        // setAccessible lets the test write private static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, value);
    }

    /**
     * A fresh SCSP start on this test's application as a device of devType, with the back-end it
     * talks to; the dial tests that the config starts are held off unless dialTests.
     */
    public static void start(String devType, String spid, boolean dialTests) throws Exception {
        // The back-end is started before initialize, which talks to it.
        ScspApi.start();
        // Clearing both statics keeps initialize from reusing an earlier test's start in the same
        // process.
        setStatic(SCSP.class, "systemParams", null);
        setStatic(SCSP.class, "configData", null);
        Context app = RuntimeEnvironment.getApplication();
        if (!dialTests) {
            // Mode 4 is Context.MODE_MULTI_PROCESS. A next time of Long.MAX_VALUE never comes, so
            // the config's dial tests never run. commit() writes it before initialize reads it.
            app.getSharedPreferences("meltara.share", 4).edit()
                    .putLong("com.meltara.scsp.iptest.nexttime", Long.MAX_VALUE).commit();
        }
        // The device type is set before initialize, so the start uses it.
        SCSP.setDevType(devType);
        SCSP.initialize(app, "key1", spid, "user1");
    }

    /** The config that ConfigServer saved, once it has (20 s at most). */
    public static ConfigData savedConfig() throws Exception {
        // The await only confirms the config exists, so it is read again to return it.
        TestSdk.await(() -> SpUtil.get("com.meltara.scsp.config.data") != null);
        return SpUtil.get("com.meltara.scsp.config.data");
    }

    /**
     * The reports on topic (decrypted as the SDK encrypts them) that pass keep, once there are
     * count of them (or after 30 s).
     */
    public static List<JSONObject> reports(String topic, int count, java.util.function.Predicate<JSONObject> keep) throws Exception {
        return reports(topic, count, true, keep);
    }

    /** As reports, of reports sent encrypted or (basis KafkaUtil) plain. */
    public static List<JSONObject> reports(String topic, int count, boolean encrypted, java.util.function.Predicate<JSONObject> keep) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        long end = System.currentTimeMillis() + 30_000;
        int seen = 0;
        while (mine.size() < count && System.currentTimeMillis() < end) {
            // Each read asks for at least one more value than the last read returned, waiting up
            // to 2000 ms for it.
            List<String> all = KafkaBroker.read(topic, seen + 1, 2000);
            seen = all.size();
            // Each read returns the whole topic, so kept reports are rebuilt from scratch rather
            // than added twice.
            mine.clear();
            for (String value : all) {
                JSONObject report = new JSONObject(encrypted ? AesUtil.decrypt(value, AesUtil.nativeGetAESKey(), AesUtil.nativeGetAESIv()) : value);
                if (keep.test(report)) mine.add(report);
            }
        }
        // After 30 s, a short count fails the test instead of returning fewer reports.
        assertTrue("reports on " + topic + ": " + mine.size() + " of " + count, mine.size() >= count);
        return mine;
    }
}
