/*
 * Checks what NetworkPlugin reports for two SIM slots on a shadowed phone. setUp installs two
 * ready subscriptions, slot 0 with a phone number and slot 1 without one, an IMEI per slot, a GSM
 * cell location and four LTE cells: a registered cell and a neighbour cell for each of the MNCs 00
 * and 01. The service state names the network of a slot, and that choice decides which cells go to
 * which slot. settled polls the pushes until their count stops changing and returns the newest
 * onPhoneInfo for a slot. The tests then read the labelled SIM, operator, serving-cell, signal and
 * neighbour parts, and call neighbor, exportSignFile and shareSignInfo.
 */
package com.meltara.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import console.AppRunner;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SIM and cell information of NetworkPlugin's two slots, pushed to Dart as onPhoneInfo: a China
 * Mobile SIM in slot 0 and a China Unicom one in slot 1, their serving and neighbour LTE cells;
 * the neighbour cells on request, the CSV export and the text share.
 */
@RunWith(AppRunner.class)
public class NetworkSimTest {
    private Context app;
    private TelephonyManager tm;

    /**
     * Builds one LTE cell with MCC 460; TAC 4660, RSRQ, RSSI and CQI are the same for every cell.
     * A registered cell is a serving cell and an unregistered one a neighbour.
     */
    private static CellInfo lte(String mnc, int ci, int pci, int earfcn, boolean registered, int rsrp) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc(mnc).setCi(ci)
                        .setPci(pci).setTac(4660).setEarfcn(earfcn).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-11)
                        .setRssi(-70).setCqi(9).build()).build();
    }

    /**
     * Only the numeric operator is set; "46000" is MCC 460 with MNC 00, which matches the cells
     * built with mnc "00".
     */
    private static ServiceState serving(String plmn) {
        ServiceState ss = new ServiceState();
        ss.setOperatorName("", "", plmn);
        return ss;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The platform only hands out cell info with fine location granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscription ids 11 and 12 sit in slots 0 and 1; only slot 0 has a phone number, which
        // the SIM part reports.
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setIccId("89860015101234567890")
                        .setCarrierName("中国移动").setNumber("13800000001").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setIccId("89860117301234567890")
                        .setCarrierName("中国联通").buildSubscriptionInfo());
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setImei(0, "860000000000011");
        shadowOf(tm).setImei(1, "860000000000012");
        GsmCellLocation location = new GsmCellLocation();
        // LAC 4660 and CID 0x12345 match the TAC and CI of the serving cell for MNC 00.
        location.setLacAndCid(4660, 0x12345);
        shadowOf(tm).setCellLocation(location);
        // Two registered cells and two neighbours, one of each per MNC; their PCIs 101, 201, 102
        // and 202 identify them in the assertions.
        shadowOf(tm).setAllCellInfo(Arrays.asList(
                lte("00", 0x12345, 101, 1300, true, -95),
                lte("01", 0x23456, 201, 1650, true, -105),
                lte("00", 0x12346, 102, 1300, false, -108),
                lte("01", 0x23457, 202, 1650, false, -115)));
    }

    /** Slot index's latest onPhoneInfo once the pushes have settled. */
    private static Map<?, ?> settled(Network n, int index) throws InterruptedException {
        Map<?, ?> last = null;
        // Starting at -1 means the first poll can never look settled.
        int count = -1;
        for (int i = 0; i < 100; i++) {
            Dart.idle();
            Thread.sleep(300);
            List<MethodCall> pushes = n.pushes();
            // Settled means two polls in a row saw the same number of pushes and a push for this
            // slot has been seen; up to 100 polls of 300 ms gives about 30 s.
            if (pushes.size() == count && last != null) return last;
            count = pushes.size();
            for (MethodCall push : pushes) {
                Map<?, ?> data = (Map<?, ?>) push.arguments;
                // Pushes are scanned in order, so last ends as the newest one; INDEX must arrive
                // as an Integer, since equals against a boxed int is false for a Long.
                if (push.method.equals("onPhoneInfo") && data.get("INDEX").equals(index)) last = data;
            }
        }
        // Fails only when no onPhoneInfo for the slot arrived within all 100 polls.
        assertNotNull("no push in time", last);
        return last;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> part(Map<?, ?> data, String key) {
        // An unchecked cast; each part is a map from display label to text.
        return (Map<String, String>) data.get(key);
    }

    @Test
    public void eachSlotPushesItsSimAndCellsAndExportsThem() throws Exception {
        // The phone's own service state points at MNC 00 before the plugin is made.
        shadowOf(tm).setServiceState(serving("46000"));
        // RSRP -95 equals that of the serving cell for MNC 00, which the SIGN part checks.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(-95).setRsrq(-11).setRssi(-70).setCqi(9).build())).build());
        Network n = new Network();
        // The platform tells each slot's listener its own subscription's state: the last one made
        // is slot 1's.
        shadowOf(tm).getListener().onServiceStateChanged(serving("46001"));

        Map<?, ?> data = settled(n, 0);
        Map<String, String> sim = part(data, "SIM");
        assertEquals("860000000000011", sim.get("IMEI"));
        assertEquals("中国移动", sim.get("SIM 运营商"));
        assertEquals("中国移动 江苏 2012 江西捷德", sim.get("ICCID 信息"));
        assertEquals("13800000001", sim.get("电话号码"));
        assertEquals("00", part(data, "OP").get("MNC"));
        assertEquals("LTE", part(data, "CMU").get("小区类型"));
        assertEquals("101", part(data, "CMU").get("PCI"));
        assertEquals("-95", part(data, "SIGN").get("RSRP\n信号接收功率"));
        List<Map<String, String>> neighbours = (List<Map<String, String>>) data.get("CELLS");
        // Only the unregistered cell for MNC 00 (PCI 102) is a neighbour of slot 0.
        assertEquals(1, neighbours.size());
        assertEquals("102", neighbours.get(0).get("PCI"));
        data = settled(n, 1);
        // OP_NAME is slot 1's carrier name from its subscription.
        assertEquals("中国联通", data.get("OP_NAME"));
        assertEquals("860000000000012", part(data, "SIM").get("IMEI"));
        // Slot 1 was given "46001", so its serving cell is the MNC 01 cell with PCI 201.
        assertEquals("201", part(data, "CMU").get("PCI"));

        // The neighbour cells on request; a slot the phone hasn't gets none.
        assertEquals("202", ((Map<?, ?>) ((List<?>) n.data("neighbor", "slotIndex", 1)).get(0)).get("PCI"));
        // Slot index 2 has no SIM, so the list is empty rather than an error.
        assertEquals(List.of(), n.data("neighbor", "slotIndex", 2));

        // The CSV: the rows cached since startTime (39 quoted fields each), shared through the file provider.
        File csv = new File((String) n.call("exportSignFile", "slotIndex", 0, "startTime", 0).get("path"));
        // Rows end with CRLF, so splitting on it yields the header first.
        String[] rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertTrue(rows[0].startsWith("\"TIME\",\"LATITUDE\",\"LONGITUDE\",\"TYPE\",\"NR-TAC\""));
        // The first three quoted fields are time, latitude and longitude, TYPE is "LTE", then ten
        // empty fields starting at NR-TAC, then the LTE TAC 4660 and PCI 101 of slot 0's serving
        // cell.
        assertTrue(rows[1], rows[1].matches("(\"[^\"]*\",){3}\"LTE\",(\"\",){10}\"4660\",\"101\",.*"));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Uri uri = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI under the provider's export path, with the file name
        // URI-encoded.
        assertEquals("content://com.meltara.netquery.utilcode.provider/export/" + Uri.encode(csv.getName()), uri.toString());

        assertEquals(true, n.data("shareSignInfo", "slotIndex", 1));
        share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Slot 1 is labelled 卡2, its index plus one, along with its carrier name.
        assertTrue(text, text.contains("卡2") && text.contains("中国联通"));
    }

    @Test
    public void aSingleSimInSlot0KeepsItsCellsBeforeItsNetworkIsKnown() throws Exception {
        // Slot 1 has no SIM; no service state is set in this test.
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        Network n = new Network();
        // No service state yet: the unmatched cells go to card 1, which is slot 0.
        assertEquals("101", part(settled(n, 0), "CMU").get("PCI"));
        // The empty slot still pushes, with no ICCID and an empty cell list.
        Map<?, ?> empty = settled(n, 1);
        assertEquals(null, part(empty, "SIM").get("ICCID"));
        assertEquals(Collections.emptyList(), empty.get("CELLS"));
    }
}
