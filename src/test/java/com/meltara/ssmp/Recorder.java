/*
 * Records every speed-test callback as a short event name in one list, so a test can compare the
 * whole sequence, and keeps the last payload of each kind in public fields. Successes store their
 * data. Failures go through fail, which keeps the code and message. event adds the name, folding
 * repeated progress names together while each speed still goes to progress. Tests poll events or
 * endedWith until an ending event appears, then read the fields.
 */
package com.meltara.ssmp;

import com.meltara.ssmp.function.download.data.DownloadData;
import com.meltara.ssmp.function.node.OnNodeListener;
import com.meltara.ssmp.function.node.data.NodeListData;
import com.meltara.ssmp.function.p2p.OnP2PListener;
import com.meltara.ssmp.function.p2p.data.P2PData;
import com.meltara.ssmp.function.p2pstrategy.OnP2PStrategyListener;
import com.meltara.ssmp.function.p2pstrategy.data.P2PStrategyData;
import com.meltara.ssmp.function.ping.OnPingListener;
import com.meltara.ssmp.function.ping.data.PingData;
import com.meltara.ssmp.function.tcp.OnTcpListener;
import com.meltara.ssmp.function.tcp.data.TcpData;
import com.meltara.ssmp.function.upload.data.UploadData;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the speed functions as SpeedTestController does, to all of them at once: each
 * callback in order (a run of progress callbacks as one event), with its results.
 */
public class Recorder implements OnNodeListener, OnPingListener, OnTcpListener, OnP2PStrategyListener, OnP2PListener {
    /**
     * Event names in arrival order; a run of the same progress name is one entry, and any other
     * name is added every time.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Every speed from download and upload callbacks, none folded; a recorder used for a whole P2P
     * run holds both kinds, in order.
     */
    public final List<Long> progress = new ArrayList<>();
    public NodeListData nodes;
    public PingData ping;
    public TcpData tcp;
    public DownloadData download;
    public UploadData upload;
    public P2PStrategyData p2pStrategy;
    public P2PData p2p;
    /**
     * The records of the latest download or upload end, success or failure; a later end replaces
     * an earlier one.
     */
    public List<Object[]> records;
    /**
     * Code and message of the latest failure only; successes do not clear them.
     */
    public int code;
    public String msg;

    private void event(String name) {
        // Adds unless the name equals the last one and is a progress name: four download progress
        // callbacks in a row give one entry, while two ping events in a row give two.
        if (events.isEmpty() || !events.get(events.size() - 1).equals(name) || !name.endsWith("progress")) {
            events.add(name);
        }
    }

    private void fail(String name, int code, String msg) {
        // Set before the event is added, so a test that sees the fail event reads this failure's
        // code and message.
        this.code = code;
        this.msg = msg;
        event(name);
    }

    /** Whether the last event is one of names. */
    public boolean endedWith(String... names) {
        // False on an empty list, so a wait on it before any callback keeps waiting.
        return !events.isEmpty() && List.of(names).contains(events.get(events.size() - 1));
    }

    @Override
    public void onGetNode() {
        event("node");
    }

    @Override
    public void onGetNodeSuccess(NodeListData nodeListData) {
        nodes = nodeListData;
        event("node ok");
    }

    @Override
    public void onGetNodeFail(int code, String msg) {
        fail("node fail", code, msg);
    }

    @Override
    public void onGetNodeCancel() {
        event("node cancel");
    }

    @Override
    public void onPingStart() {
        event("ping");
    }

    @Override
    public void onPingSuccess(PingData data) {
        ping = data;
        event("ping ok");
    }

    @Override
    public void onPingFail(int code, String msg) {
        fail("ping fail", code, msg);
    }

    @Override
    public void onPingCancel() {
        event("ping cancel");
    }

    @Override
    public void onTcpStart() {
        event("tcp");
    }

    @Override
    public void onTcpSuccess(TcpData data) {
        tcp = data;
        event("tcp ok");
    }

    @Override
    public void onTcpFail(int code, String msg) {
        fail("tcp fail", code, msg);
    }

    @Override
    public void onTcpCancel() {
        event("tcp cancel");
    }

    @Override
    public void onDownloadStart() {
        event("download");
    }

    @Override
    public void onDownloadProcess(long speed) {
        // Every sample is kept, even when its event is folded into the previous one.
        progress.add(speed);
        event("download progress");
    }

    @Override
    public void onDownloadSuccess(DownloadData data, List<Object[]> records) {
        download = data;
        this.records = records;
        event("download ok");
    }

    @Override
    public void onDownloadFail(int code, String msg, List<Object[]> records) {
        // Kept on failure too, so a test can count the nodes tried.
        this.records = records;
        fail("download fail", code, msg);
    }

    @Override
    public void onDownloadCancel() {
        event("download cancel");
    }

    @Override
    public void onUploadStart() {
        event("upload");
    }

    @Override
    public void onUploadProcess(long speed) {
        progress.add(speed);
        event("upload progress");
    }

    @Override
    public void onUploadSuccess(UploadData data, List<Object[]> records) {
        upload = data;
        this.records = records;
        event("upload ok");
    }

    @Override
    public void onUploadFail(int code, String msg, List<Object[]> records) {
        this.records = records;
        fail("upload fail", code, msg);
    }

    @Override
    public void onUploadCancel() {
        event("upload cancel");
    }

    @Override
    public void onGetP2PStrategy() {
        event("strategy");
    }

    @Override
    public void onGetP2PStrategySuccess(P2PStrategyData data) {
        p2pStrategy = data;
        event("strategy ok");
    }

    @Override
    public void onGetP2PStrategyFail(int code, String msg) {
        fail("strategy fail", code, msg);
    }

    @Override
    public void onGetP2PStrategyCancel() {
        event("strategy cancel");
    }

    @Override
    public void onP2PStart() {
        event("p2p");
    }

    @Override
    public void onP2PSuccess(P2PData data) {
        p2p = data;
        event("p2p ok");
    }

    @Override
    public void onP2PFail(int code, String msg) {
        fail("p2p fail", code, msg);
    }

    @Override
    public void onP2PCancel() {
        event("p2p cancel");
    }
}
