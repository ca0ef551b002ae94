/*
 * Sends one hand-built DNS A-record query over UDP to a chosen server and parses the reply into a
 * result code, the IPv4 addresses found and the elapsed time. dialOnce opens the socket and times
 * the exchange; it calls sendRequest, which encodes the query and passes it to sendDataSync, then
 * blocks on receive and hands the reply buffer to getResponse. getResponse returns a list whose
 * first item is the response code and whose remaining items are dotted IPv4 strings built by
 * int2Ip. dialOnce returns a DnsDialData only when that code is 0.
 */
package com.meltara.scsp.utils;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * DNS请求
 */
public class DnsUtil {
    private static final String TAG = "DnsUtil";

    /**
     * Values are DNS record TYPE codes, written as the QTYPE of the query and compared with each
     * answer's TYPE field.
     */
    interface QueryType {
        int QueryType_A = 1;		//指定主机名或域名到IPv4地址的映射
        int QueryType_NS = 2;		//域名服务器
        int QueryType_CNAME = 5; 	//别名进行转换的主机名
    }

    /**
     * DNS拨测数据
     */
    public static class DnsDialData implements Serializable {
        /**
         * The response code from the low four bits of the reply's flags; dialOnce only ever stores
         * 0.
         */
        private int rcode; 				/*解析结果码*/
        private String dnsServer; 		/*dns服务地址*/
        private List<String> ips; 		/*IP列表*/
        /**
         * Milliseconds from just before the server name lookup to the end of reply parsing.
         */
        private int delayTime; 			/*网络时延*/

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

    }

    /**
     * DNS拨测（只解析1次）
     *
     * @param addr		需要解析的域名
     * @param dnsServer DNS服务地址
     * @return 拨测结果，失败时为null
     */
    public static DnsDialData dialOnce(String addr, String dnsServer) {
        // 53 is the standard DNS port.
        return dialOnce(addr, dnsServer, 53);
    }

    /**
     * DNS拨测（只解析1次）
     *
     * @param addr		需要解析的域名
     * @param dnsServer DNS服务地址
     * @param port 		DNS服务地址的端口
     * @return 拨测结果，失败时为null
     */
    public static DnsDialData dialOnce(String addr, String dnsServer, int port) {
        // Only the server is checked; a null addr fails later inside sendRequest, and the
        // exception is caught and retried.
        if (TextUtils.isEmpty(dnsServer)) {
            return null;
        }

        DatagramSocket socket = null;
        DnsDialData data = null;
        // Only an exception leads to another attempt; once a reply is received the loop ends, even
        // if its code is non-zero.
        for (int i=1; i<=3; i++) { // 出现异常时最多重试3次
            byte[] recBuf = new byte[1024];
            try {
                // The start time is taken before InetAddress.getByName, so a hostname given as
                // dnsServer adds its own lookup time to delayTime.
                long startTime = System.currentTimeMillis();
                InetAddress dnsServers = InetAddress.getByName(dnsServer);
                // 创建UDP 的 Socket
                socket = new DatagramSocket();
                // 创建DatagramPacket对象
                DatagramPacket rec = new DatagramPacket(recBuf, recBuf.length);
                // 发送DNS服务器超时设置
                socket.setSoTimeout(5000);
                // 发送DNS请求包
                sendRequest(socket, dnsServers, port, addr, (short) QueryType.QueryType_A);
                // 阻塞等待从DNS服务器返回数据
                socket.receive(rec);
                // 按照DNS报文格式进行读取
                ByteBuffer buffer = ByteBuffer.wrap(rec.getData());
                rec.setLength(recBuf.length);
                // ByteBuffer.wrap never returns null, so every received reply reaches the parse
                // and the break below.
                if (buffer != null) {
                    List<String> list = getResponse(buffer);
                    buffer.clear();
                    long endTime = System.currentTimeMillis();
                    // 得到在数组里面得到域名所对应的IP地址
                    if ("0".equals(list.get(0))) {
                        data = new DnsDialData();
                        data.setRcode(Integer.parseInt(list.get(0)));
                        // Removing the code leaves only the IP strings, which become the stored
                        // list.
                        list.remove(0);
                        data.setIps(list);
                        data.setDelayTime((int)(endTime-startTime));
                    }
                    break;
                }
            } catch (Exception e) {
                // Timeouts (5000 ms per attempt), send and parse errors land here and trigger the
                // next attempt.
                SLog.d(TAG, e.getMessage());
            } finally {
                try {
                    socket.close();
                    socket.disconnect();
                } catch (Exception e) {

                }
            }
        }

        // Null when all three attempts threw or the server answered with a non-zero code.
        return data;
    }


    /**
     * 构造返回数据
     *
     * @param buffer DNS响应报文
     * @return 第一项为解析结果码，其后为解析出的IP
     */
    private static List<String> getResponse(ByteBuffer buffer) {
        List<String> t_tk = new ArrayList<String>();

        // Skips the 16-bit transaction ID and the first flags byte.
        buffer.getShort();
        buffer.get();
        // The low nibble of the second flags byte is RCODE: 0 means success, and any other value
        // ends parsing at once.
        int rflags = buffer.get() & 0x0f;
        t_tk.add(String.valueOf(rflags));

        if (rflags > 0) {
            return t_tk;
        }
        // QDCOUNT and ANCOUNT; the two skipped shorts are the authority and additional record
        // counts.
        int qdcount = buffer.getShort();
        int ancount = buffer.getShort();
        buffer.getShort();
        buffer.getShort();

        if (qdcount > 0) {
            for (int j = 0; j < qdcount; j++) {
                byte dl;
                do {
                    // Each name is a series of length-prefixed labels ending in a zero byte; this
                    // loop steps past the echoed question name.
                    dl = buffer.get();
                    if (dl == 0)
                        break;
                    if (dl > 0xbf) {
                        buffer.get();
                        continue;
                    } else if (dl < 0x40) {
                        byte[] dn = new byte[dl];
                        buffer.get(dn);
                        SLog.d("123", new String(dn));
                    } else {
                        continue;
                    }
                } while (true);// 跳过结尾
                // The question's 2-byte TYPE and 2-byte CLASS follow its name.
                buffer.getShort();// 跳过type
                buffer.getShort();// 跳过class
            }
        }

        if (ancount > 0) {
            for (int j = 0; j < ancount; j++) {
                while (true) {
                    // Masking makes the length unsigned, so a compression pointer byte such as
                    // 0xc0 reads as 192, not -64.
                    int us = buffer.get() & 0xff;// 长度->unsigned
                    if (us == 0) {
                        break;
                    }
                    // The top two bits set (value > 0xbf) mark a 2-byte pointer to a name earlier
                    // in the message; the pointer ends the name, so one more byte is consumed and
                    // the loop stops.
                    if (us > 0xbf) {// 0xc0 域名压缩
                        buffer.get();// 抛弃响应的一个c0xx
                        break;
                    } else if (us < 0x40) {// 0x3f Label
                        byte[] ment = new byte[us];
                        buffer.get(ment);
                        continue;
                    }
                }// 跳过域名

                short respType = buffer.getShort();// type1 A | type5 CNANME
                SLog.d(TAG, "respType:" + respType);

                buffer.getShort();// class
                // Skips the 4-byte TTL and 2-byte RDLENGTH; RDATA is read according to the type
                // instead.
                buffer.getInt();// ttl
                buffer.getShort();// rdlength

                if (QueryType.QueryType_A == respType) {
                    // A-record RDATA is the 4-byte IPv4 address, read big-endian as one int.
                    int ipint = buffer.getInt();
                    String ips = int2Ip(ipint);
                    t_tk.add(ips);
                    SLog.d(TAG, ips);
                    continue;
                } else if (QueryType.QueryType_CNAME == respType) {
                    // 暂不解析
                    while (true) {
                        // CNAME RDATA is itself a domain name, skipped with the same label and
                        // pointer rules so the next answer starts in the right place.
                        int us = buffer.get() & 0xff;// 长度->unsigned
                        if (us == 0) {
                            break;
                        }
                        if (us > 0xbf) {// 0xc0 域名压缩
                            buffer.get();// 抛弃响应的一个c0xx
                            break;
                        } else if (us < 0x40) {// 0x3f Label
                            byte[] ment = new byte[us];
                            buffer.get(ment);
                            SLog.d("123", new String(ment));
                            continue;
                        }
                    }// 跳过别名
                }

            }
        }

        return t_tk;
    }

    /**
     *发送DNS解析请求
     *
     * @param socket 数据传输的套接字
     * @param ia DNS服务器地址
     * @param port 端口
     * @param hostName 需要解析的域名
     * @param queryType 查询类型
     */
    private static void sendRequest(DatagramSocket socket, InetAddress ia, int port, String hostName, short queryType) {
        // 设置DNS解析类型
        if (queryType <= 0) {
            queryType = QueryType.QueryType_A;
        }
        String[] domains = hostName.split("\\.");
        int domainSize = 0;
        for (String domain : domains) {
            // Each label needs its byte length plus one length byte; for the example this is 4 + 8
            // + 4 = 16.
            domainSize += domain.getBytes().length + 1;
        }
        // Adds the terminating zero byte and the 2-byte QTYPE, then the 12-byte header; allocate
        // adds 2 for QCLASS, so the example needs 16 + 1 + 2 + 12 + 2 = 33 bytes, exactly what is
        // written.
        int nameSize = domainSize + 1 + 2;
        nameSize += 12;
        ByteBuffer buffer = ByteBuffer.allocate(nameSize + 2);

        // Fixed transaction ID; the reply's ID is skipped, not compared.
        buffer.putShort((short) 1234);//ID
        // 0x0100 sets only the Recursion Desired bit of a standard query.
        buffer.putShort((short) 0x0100);//flag
        buffer.putShort((short) 0x0001);//question
        buffer.putShort((short) 0x0000);//answer rr
        buffer.putShort((short) 0x0000);//authority rr
        buffer.putShort((short) 0x0000);//additional rr
                                                //query
        for (String z : domains) {
            int z_len = z.getBytes().length;
            buffer.put((byte) z_len);
            buffer.put(z.getBytes());
        }
        // A zero-length label ends the QNAME.
        buffer.put((byte) 0);

        buffer.putShort(queryType);//type 1 A record
        // QCLASS 1 is IN (Internet).
        buffer.putShort((short) 0x0001);//internet address

        // array() returns the whole backing array, which the size calculation above makes exactly
        // as long as the encoded query.
        sendDataSync(socket, ia, port, buffer.array());//发送数据
    }

    /**
     *
     * @param socket 数据传输的套接字
     * @param ia DNS服务器地址
     * @param port 端口
     * @param datas 需要发送的数据
     */
    private static void sendDataSync(DatagramSocket socket, InetAddress ia,
                              int port, byte[] datas) {
        //构造DatagramPacket对象
        DatagramPacket datagramPacket = new DatagramPacket(datas, datas.length, ia, port);
        try {
            // Send failures are only logged, so dialOnce goes on to receive and normally times
            // out.
            if (socket != null) {
                socket.send(datagramPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SLog.e(TAG, e.getMessage());
        }
    }

    /**
     * 将int的IP转换成String类型的IP
     * @param i int形式的IP
     * @return 点分形式的IP
     */
    private static final String int2Ip(int i) {
        StringBuilder sb = new StringBuilder();
        long v0 = (i >>> 24);
        long v1 = (i & 0x00FFFFFF) >>> 16;
        // Masking before each shift keeps only the byte wanted, so v1 and v2 each stay within 0 to
        // 255.
        long v2 = (i & 0x0000FFFF) >>> 8;
        long v3 = (i & 0x000000FF);
        sb.append(String.valueOf(v0)).append(".");
        sb.append(String.valueOf(v1)).append(".");
        sb.append(String.valueOf(v2)).append(".");
        sb.append(String.valueOf(v3));
        return sb.toString();
    }

}
