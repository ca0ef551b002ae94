/*
 * Finds devices on the current Wi-Fi subnet and hands them to a callback as a list of
 * LanDeviceBean. scanDevices lists the phone itself first. One pool task then submits an ICMP
 * probe for each host number under the phone's first three octets, and the probes share a
 * synchronized result list and an atomic counter. Whichever probe brings the counter to 256 merges
 * in the kernel ARP table (below Android 10) and the ip neigh output, then calls the callback on
 * that pool thread.
 */
package com.meltara.landeivces;

import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.ShellUtils;
import com.meltara.baseutil.utils.DBUtils;
import com.meltara.baseutil.utils.NetUtils;
import com.meltara.baseutil.utils.PingUtil;
import com.meltara.flutter.plugins.utils.WifiUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanDevices {

    /**
     * Matches a dotted IPv4 literal, so lanDevices2 skips IPv6 neighbour rows before it resolves
     * the address.
     */
    private Pattern pattern2 = Pattern.compile( "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
    private Pattern pattern = Pattern.compile( "(\\S+?)\\s+?0x1\\s+?0x2\\s+?([a-fA-F0-9:]{17})\\s+?\\*(\\s+?(\\S+))?");
    private Context context;

    /**
     * Five core threads, up to 255 in all, a one-slot queue and a 1000 ms keep-alive. scanDevices
     * shuts the pool down after submitting its probes, so one instance runs one scan.
     */
    ThreadPoolExecutor excutor = new ThreadPoolExecutor(5,255,1000, TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(1));
    public LanDevices(Context context) {
        this.context = context.getApplicationContext();
    }


    /**
     * 扫描局域网中的设备
     */


    public void scanDevices(LanDevicesCallBack lanDevicesCallBack){
        List<LanDeviceBean> ips = new ArrayList<>();
        String ip = WifiUtil.getIpAddressByWifi(context);
        String gw = NetUtils.getGateway(context);

        // Without a gateway or a Wi-Fi connection the method returns and the callback is never
        // called.
        if (gw.isEmpty() || !NetUtils.isWifiConnected(context)){
            return;
        }

        String begin = "";
        String[] split;
        int cur = 0;
        if( (split = ip.split("\\.")).length >= 4 ){
            begin = split[0] + "." + split[1] + "." + split[2];
            cur = Integer.valueOf(split[3]);
        }

        AtomicInteger atomicInteger = new AtomicInteger(0);

        // The phone's own entry is named by looking its MAC up in DBUtils and is always marked
        // REACHABLE.
        final String device = DBUtils.queryNameByMac(context, NetUtils.getMac());
        ips.add(new LanDeviceBean(){{
            setDevice(device);
            setIp(ip);
            setMac(NetUtils.getMac());
            setStatus("REACHABLE");
        }});

        int finalCur = cur;
        String finalBegin = begin;
        excutor.submit(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // The do-while runs i from 1 through 256, so the counter receives 256 increments
                // in total.
                do {
                    i++;
                    // The phone's own number and 255, the broadcast address of a /24, are counted
                    // without being probed.
                    if (i == finalCur || i == 255){
                        atomicInteger.incrementAndGet();
                        continue;
                    }
                    int finalI = i;
                    // Every probe runs on its own pool thread; they add to the shared ArrayList
                    // under its lock.
                    excutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A host is stored only when both returned values are positive and
                                // the device runs below Android 10 (Q). On Q and later, ping
                                // replies add nothing and the list is filled from ip neigh alone.
                                double v[] = PingUtil.icmping(finalBegin + "." + finalI,100,1,false);
                                if (v[0] > 0 && v[1] > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    // The duplicate check and the add happen under one lock, so no
                                    // address is listed twice.
                                    synchronized (ips) {
                                        boolean noshow = false;
                                        for (LanDeviceBean next : ips) {
                                            if (next.getIp().equals(finalBegin+"."+ finalI)) {
                                                noshow = true;
                                            }
                                        }
                                        if (!noshow){
                                            ips.add(new LanDeviceBean () {{
                                                setIp(finalBegin+"."+ finalI);
                                                setStatus("REACHABLE");
                                            }});
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The last probe to finish collects results: every number from 1 to
                            // 256 counts once, skipped or probed.
                            boolean last = atomicInteger.incrementAndGet() == 256;
                            // Below Android 10, an ARP row whose IP is already listed only gains a
                            // MAC and a name; any other matching ARP row is added as a new
                            // REACHABLE entry.
                            if (last && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                //根据arp表筛选可访问设备
                                ShellUtils.CommandResult commandResult = ShellUtils.execCmd("cat /proc/net/arp | grep 0x2", false);
                                if (!commandResult.successMsg.isEmpty()) {
                                    String[] s = commandResult.successMsg.split("\\n");
                                    for (String cur : s) {
                                        Matcher matcher = pattern.matcher(cur);
                                        if (matcher.matches()) {
                                            String s1 = matcher.group(1);
                                            String s2 = matcher.group(2);
                                            boolean isfound = false;
                                            for (LanDeviceBean next : ips) {
                                                if (next.getIp().equals(s1)) {
                                                    next.setMac(s2);
                                                    next.setDevice(DBUtils.queryNameByMac(context, s2));
                                                    isfound = true;
                                                }
                                            }
                                            if (!isfound){
                                                LanDeviceBean lanDeviceBean = new LanDeviceBean();
                                                lanDeviceBean.setIp(s1);
                                                lanDeviceBean.setMac(s2);
                                                lanDeviceBean.setDevice(DBUtils.queryNameByMac(context, s2));
                                                lanDeviceBean.setStatus("REACHABLE");
                                                ips.add(lanDeviceBean);
                                            }
                                        }
                                    }
                                }
                                // ip neigh is merged after the ARP table, so its MAC and name win
                                // for addresses found in both. The callback then runs on this pool
                                // thread, not the main thread.
                                lanDevices2(ips);
                                lanDevicesCallBack.onCallBack(ips);
                            } else if (last && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                lanDevices2(ips);
                                lanDevicesCallBack.onCallBack(ips);
                            }
                        }
                    });
                }while (i <= 255);
                excutor.shutdown();
            }
        });

    }


    /**
     * Runs ip neigh and merges its IPv4 rows into the list. An address already present gets the
     * row's MAC and a name from DBUtils; otherwise a new entry is added with the row's state. Any
     * exception ends the merge and is only printed.
     */
    private void lanDevices2(final List<LanDeviceBean> ips) {
        try {
            ShellUtils.CommandResult commandResult = ShellUtils.execCmd("ip neigh", false);
            if (commandResult.successMsg.isEmpty()) {
                return;
            }
            String[] s = commandResult.successMsg.split("\n");
            for (String s1 : s) {
                String[] split = s1.split(" ");
                // A row needs the six fields read below.
                if (split.length > 5) {
                    String tstring = split[0];
                    if (!pattern2.matcher(tstring).matches()) {
                        continue;
                    }
                    // pattern2 has already confirmed a literal, so this parses the address instead
                    // of looking up a host name.
                    InetAddress by = InetAddress.getByName(tstring);
                    // Link-local and loopback rows are skipped.
                    if (by.isLinkLocalAddress() || by.isLoopbackAddress()) {
                        continue;
                    }
                    // Only rows with a hardware address and the state REACHABLE or STALE are kept.
                    if (!split[3].equals("lladdr") || !(split[5].equals("REACHABLE") || split[5].equals("STALE"))) {
                        continue;
                    }

                    final String macaddr = split[4];

                    boolean noshow = false;
                    for (LanDeviceBean next : ips) {
                        if (tstring.equals(next.getIp())){
                            next.setMac(macaddr);
                            next.setDevice(DBUtils.queryNameByMac(context, macaddr));
                            noshow = true;
                        }
                    }
                    if (!noshow) {
                        ips.add(new LanDeviceBean() {{
                            setIp(tstring);
                            setMac(macaddr);
                            setDevice(DBUtils.queryNameByMac(context, macaddr));
                            // Entries added here may be STALE, unlike the REACHABLE entries that
                            // come from ping and ARP.
                            setStatus(split[5]);
                        }});
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void release(){
        // shutdownNow interrupts running probes and drops queued ones. Dropped probes are never
        // counted, so the callback may not be called.
        excutor.shutdownNow();
    }
}
