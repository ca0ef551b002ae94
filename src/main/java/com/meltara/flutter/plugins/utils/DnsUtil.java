/*
 * Sends a hand-built DNS query over UDP to a given server and parses the reply into a response
 * code plus IPv4 addresses, timing the exchange. dialOnce opens the socket and calls sendRequest,
 * which encodes the header and question and hands the bytes to sendDataSync. It then waits up to 5
 * seconds for a reply and passes the buffer to getResponse, storing the parsed result in a
 * DnsDialData. Up to three attempts are made, and a nonzero rcode returns at once without
 * retrying. test is separate: on a background thread it looks up NetBIOS names across part of the
 * local Wi-Fi subnet.
 */
package com.meltara.flutter.plugins.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.blankj.utilcode.util.LogUtils;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jcifs.netbios.NbtAddress;

public class DnsUtil {

    private final static String TAG = "DnsUtil";

    /**
     * Uses port 53, the standard DNS port.
     */
    public static DnsDialData dialOnce(String domain,String dnsServer) {
        return dialOnce(domain,dnsServer,53);
    }

    /**
     * Reads the reply from position 0 and returns a list whose first entry is the rcode as a
     * string, followed by one dotted address per A record. When the rcode is nonzero the list
     * holds only that rcode, e.g. ["3"].
     */
    private static List<String> getResponse(ByteBuffer sbuffer) {
        List<String> resultList = new ArrayList<>();
        sbuffer.getShort();  //占两位是ID号  跳过ID号
        sbuffer.get(); //第一个字节中00000000  means QR(1), Opcode(4), AA(1), TC(1), RD(1)

        // The low four bits of the second flags byte are RCODE: 0x80 gives 0 and 0x83 gives 3.
        int rcode = sbuffer.get() & 0x0F; // 分析response中的rcode字段
        resultList.add(String.valueOf(rcode));
        if (rcode > 0) {
            return resultList;
        }
        // Counts are read in header order, so acount holds the question count and nscount holds
        // the answer count.
        short acount = sbuffer.getShort();        // QDCOUNT
        short nscount = sbuffer.getShort();        // ANCOUNT
        sbuffer.getShort();    // NSCOUNT

        sbuffer.getShort();    // ARCOUNT

        if (acount > 0) { //问题记录
            // The counter advances only when a zero byte ends a name; QTYPE and QCLASS are then
            // skipped to reach the next question.
            for (int i = 0; i < acount; ) {
                byte len = 0;
                while (true) {
                    len = sbuffer.get();
                    if (len == 0) {
                        sbuffer.getShort();  // QTYPE
                        sbuffer.getShort();  // QCLASS
                        i++;
                        break;
                    }
                    if (len > 0xBF) {
                        sbuffer.get();
                        continue;
                    }
                    if (len < 0x40) {
                        byte[] buf = new byte[len];
                        sbuffer.get(buf);
                        String domain = new String(buf);
                        LogUtils.d(domain);
                    }
                }
            }
        }

        //回答记录
        if (nscount > 0) {
            String domain;
            for (int i = 0; i < nscount; i++) {
                while (true) {
                    // Masked to 0..255 so that pointer bytes of 0xC0 and above compare correctly.
                    int h = sbuffer.get() & 0xFF;
                    if (h == 0)
                        break;
                    if ((h & 0xC0) == 0xC0) {  //前两位是11，则为指针
                        // A pointer is two bytes long and ends the name, so its second byte is
                        // skipped and parsing moves on to the fixed fields.
                        sbuffer.get();
                        break;
                    } else {
                        if (h < 0x40) {
                            byte[] b = new byte[h];
                            sbuffer.get(b);
                        }
                    }
                }
                // After the owner name come TYPE, CLASS (skipped), TTL and RDLENGTH, in that
                // order.
                short respType = sbuffer.getShort();
                LogUtils.d("respType:" + respType);
                sbuffer.getShort();
                int ttl = sbuffer.getInt();
                short dataLen = sbuffer.getShort();

                // Only A records add to the result, with RDATA read as one big-endian four-byte
                // int. For a CNAME, the target name is walked label by label until a zero byte or
                // a pointer.
                switch (respType) {
                    case QueryType.QueryType_A: {
                        int ip = sbuffer.getInt();
                        String result = int2Ip(ip);
                        resultList.add(result);
                        LogUtils.d(result);
                        break;
                    }
                    case QueryType.QueryType_CNAME: {
                        int h = 0;
                        while ((h = sbuffer.get() & 0xFF) > 0) {
                            if ((h & 0xC0) == 0xC0) {
                                int offset = sbuffer.get();
                                break;
                            } else {
                                if (h < 0x40) {
                                    byte[] b = new byte[h];
                                    sbuffer.get(b);
                                    domain = new String(b);
                                    LogUtils.d(domain);
                                }
                            }
                        }
                        break;
                    }
                    case QueryType.QueryType_NS: {
                        break;
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * sever is the destination port. Returns null for an empty server name, for a nonzero rcode,
     * or when all three attempts fail. On success it returns a DnsDialData holding rcode 0, the
     * address list and the round-trip time in milliseconds.
     */
    public static DnsDialData dialOnce(String domain, String dnsServer, int sever) {
        if(TextUtils.isEmpty(dnsServer))
            return null;
        DnsDialData dialData = null;
        int count = 1;
        // Exceptions are logged and the loop retries, including the SocketTimeoutException raised
        // when receive waits past 5 seconds.
        while (count<=3) {
            byte[] results = new byte[1024];
            DatagramSocket udpSocket = null;
            try {
                long startTime = System.currentTimeMillis();
                InetAddress dnsServers = InetAddress.getByName(dnsServer);
                udpSocket = new DatagramSocket();
                DatagramPacket packet = new DatagramPacket(results, results.length);
                udpSocket.setSoTimeout(5*1000);
                // Type 1 asks for A records.
                sendRequest(udpSocket, dnsServers, sever, domain, (short) 1);
                udpSocket.receive(packet);
                // The buffer wraps the whole 1024-byte array whatever length arrived, so parsing
                // is bounded only by the counts in the reply header.
                ByteBuffer sbuffer = ByteBuffer.wrap(packet.getData());
                // 服务端返回的数据长度
                packet.setLength(1024);
                // 读取返回的数据并解析
                if (sbuffer != null) {
                    List<String> resultList = getResponse(sbuffer);
                    sbuffer.clear();
                    long endTime = System.currentTimeMillis();
                    if("0".equals(resultList.get(0))) {
                        dialData = new DnsDialData();
                        try {
                            int rcode = Integer.parseInt(resultList.get(0));
                            resultList.remove(0);
                            dialData.setRcode(rcode);
                            dialData.setIps(resultList);
                            // The delay runs from before the server name is resolved to after
                            // parsing, so it includes any host-name lookup of dnsServer.
                            dialData.setDelayTime((int) (endTime - startTime));
                            try {
                                udpSocket.close();
                                udpSocket.disconnect();
                            } catch (Exception e) {

                            }
                            return dialData;
                        } catch (Exception e) {
                            LogUtils.e(e);
                        }
                    } else {
                        // rcode不为0时不再重试
                        return dialData;
                    }
                }

            } catch (Exception e) {
                LogUtils.e(e);
            } finally {
                // Runs on every path, including after the successful return. udpSocket is still
                // null if the lookup threw before it was created, and the empty catch absorbs that
                // case.
                try {
                    udpSocket.close();
                    udpSocket.disconnect();
                } catch (Exception e1) {
                }
            }
            count++;
        }
        return dialData;
    }

    /**
     * DNS resource record type codes: A is 1, NS is 2 and CNAME is 5.
     */
    interface QueryType {
        int QueryType_A = 0x01;
        int QueryType_NS = 0x02;
        int QueryType_CNAME = 0x05;
    }

    /**
     * Encodes a single-question query: a 12-byte header, the name as length-prefixed labels, a
     * terminating zero, then QTYPE and QCLASS. A typeId of zero or less falls back to an A query.
     */
    private static void sendRequest(final DatagramSocket udpSocket, final InetAddress dnsServer, final int sever, final String domain, final short typeId) {
        // 1-表示A记录 标识域名的IPV4地址
        // 2-表示NS记录 标识该域名的域名服务器(说明该域名的所有解析均归XXX解析)
        // 5-表示CNAME记录 用来声明一个主机的官方名称
        short qtype = typeId;
        if (qtype <= 0) {
            qtype = 1;
        }
        short QCLASS = 1;       // 1-表示Internet
        String[] domainElement = domain.split("\\.");
        int dleSize = 0;
        for (String domainStr : domainElement) {
            // Each label costs its byte length plus one length byte.
            dleSize += domainStr.getBytes().length + 1;
        }
        // Example: "example.com" gives labels 7+1 and 3+1, so dleSize is 12 and the request is 12
        // + 12 + 1 + 2 + 2 = 29 bytes.
        int requestLen = 6 * 2 + dleSize + 1 + 2 + 2;
        ByteBuffer sbuffer = ByteBuffer.allocate(requestLen);
        // 固定头部
        sbuffer.putShort((short) 1234);  //唯一标识 ID
        // 标准查询
        sbuffer.putShort((short) 0x0100);
        // QDCOUNT 1
        sbuffer.putShort((short) 1);
        // ANCOUNT 0
        sbuffer.putShort((short) 0);
        // NSCOUNT 0
        sbuffer.putShort((short) 0);
        // ARCOUNT 0
        sbuffer.putShort((short) 0);

        // 域名
        for (String domainStr : domainElement) {
            // The length byte must equal the number of bytes put right after it, so both use the
            // same getBytes result.
            sbuffer.put((byte) domainStr.getBytes().length);
            sbuffer.put(domainStr.getBytes());
        }
        sbuffer.put((byte) 0x00);

        // 域名的资源类型和资源记录等信息如下

        sbuffer.putShort(qtype);
        sbuffer.putShort(QCLASS);  //1 表示Internet
        sendDataSync(udpSocket, dnsServer, sever, sbuffer.array());
    }

    /**
     * Send errors are logged and swallowed, so a failed send shows up in dialOnce as a receive
     * timeout followed by a retry.
     */
    private static void sendDataSync(DatagramSocket udpSocket, InetAddress dnsServer, int sever, byte[] request) {
        DatagramPacket packet = new DatagramPacket(request, request.length, dnsServer, sever);
        try {
            if(udpSocket!=null)
                udpSocket.send(packet);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.d(ex);
        }
    }

    private static final String int2Ip(int ip) {
        StringBuilder sb = new StringBuilder();
        sb.append((ip >>> 24)).append(".");
        sb.append((ip & 0xffffff) >>> 16).append(".");
        sb.append((ip & 0xffff) >>> 8).append(".");
        sb.append((ip & 0xff));
        return sb.toString();
    }

    /**
     * On a new thread, takes the device's Wi-Fi IPv4 address, keeps it up to the last dot, and
     * looks up NetBIOS names for hosts .100 through .254 on that prefix, logging each one. A
     * failure for one host is logged and the loop goes on; any other Throwable is logged and ends
     * the thread.
     */
    public static void test(Context context){

        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
		try {
                    if(context==null)
                        return;
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String deviceIpAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                    LogUtils.d("FUCK >activeNetwork: "+activeNetwork);
                    LogUtils.d("FUCK >ipString: "+deviceIpAddress);
                    String prefix = deviceIpAddress.substring(0, deviceIpAddress.lastIndexOf(".") + 1);
                    LogUtils.d("FUCK > prefix: "+prefix);
                    for (int i = 100; i < 255; i++) {
                        final String testIp = prefix + String.valueOf(i);
                        try {
                            NbtAddress[] addrs = NbtAddress.getAllByAddress(testIp);
                            for(NbtAddress addr : addrs) {
                                LogUtils.d("FUCK>"+testIp+","+addr.firstCalledName()+","+addr.nextCalledName());
                            }
                        }catch( Exception ex ){
                            ex.printStackTrace();
                        }
                    }
                }catch (Throwable tr){
                    LogUtils.d("FUCK > Well that's not good.",tr);
                }
            }
        };
        thread.start();
    }



    /**
     * A serializable result holder. dialOnce fills rcode, ips and delayTime, but not dnsServer.
     */
    public static class DnsDialData implements Serializable {

        private String dnsServer;

        private int rcode;

        private List<String> ips;

        private int delayTime;

        public String getDnsServer() {
            return dnsServer;
        }

        public void setDnsServer(String dnsServer) {
            this.dnsServer = dnsServer;
        }

        public int getRcode() {
            return rcode;
        }

        public void setRcode(int rcode) {
            this.rcode = rcode;
        }

        public List<String> getIps() {
            return ips;
        }

        public void setIps(List<String> ips) {
            this.ips = ips;
        }

        public int getDelayTime() {
            return delayTime;
        }

        public void setDelayTime(int delayTime) {
            this.delayTime = delayTime;
        }

        @Override
        public String toString() {
            return "DnsDialData{" +
                    "dnsServer='" + dnsServer + '\'' +
                    ", rcode=" + rcode +
                    ", ips=" + ips +
                    ", delayTime=" + delayTime +
                    '}';
        }
    }

}
