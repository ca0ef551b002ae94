/*
 * Sends string records to a Kafka broker over plain TCP sockets by building Kafka wire-protocol
 * requests by hand, with no Kafka client library. A produce call parses a comma-separated
 * host:port list and picks one broker. It gets topic metadata from that broker through getMeta,
 * picks a partition from a device-derived number, and sends a Produce request straight to that
 * partition's leader. Each request is built bottom-up: message, message set, partition, topic,
 * produce body, then a request header and a 4-byte size prefix. sendData reads the replies back
 * and the parsers turn them into bean objects. The metadata cache and its timestamp are static, so
 * all instances share them.
 */
package com.meltara.scsp.utils.kafka.core;

import android.text.TextUtils;

import com.meltara.basis.MeltaRa;
import com.meltara.scsp.utils.CompressUtil;
import com.meltara.scsp.utils.NetUtil;
import com.meltara.scsp.utils.SLog;
import com.meltara.scsp.utils.kafka.core.Meta.MetaNodeBean;
import com.meltara.scsp.utils.kafka.core.Meta.MetaPartionBean;
import com.meltara.scsp.utils.kafka.core.Meta.MetaRespBean;
import com.meltara.scsp.utils.kafka.core.Meta.MetaTopicBean;
import com.meltara.scsp.utils.kafka.core.Produce.ProducePartionBean;
import com.meltara.scsp.utils.kafka.core.Produce.ProduceRespBean;
import com.meltara.scsp.utils.kafka.core.Produce.ProduceTopicBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class KafkaProducerUtil {
    private final String TAG = "KafkaProducerUtil";
    /**
     * Time in ms of the last accepted metadata fetch. Setting it to 0 makes the next getMeta
     * refetch, and a failed send does exactly that.
     */
    private static long lastMetaTime = 0;
    /**
     * Last accepted metadata reply. getMeta returns it only while metaCacheKey equals the key of
     * the broker and topic being asked for.
     */
    private static MetaRespBean metaDataBeanCache = null;
    /**
     * Key of the cached reply in the form host:port/topic, for example "host:9092/logs". It is
     * null until the first accepted fetch.
     */
    private static String metaCacheKey = null;

    public KafkaProducerUtil() {

    }

    /**
     * Wraps one record in a list. Any exception from the list overload, such as a
     * NumberFormatException for a non-numeric port, is printed here and reported as false.
     */
    public boolean sendProduceDataSync(String brokerStr,String topicName,String content){
        try{
            List<String> contents = new ArrayList<>();
            contents.add(content);
            return sendProduceDataSync(brokerStr,topicName,contents);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses brokerStr as comma-separated host:port entries. For example, "a:9092,b:9093" gives
     * two brokers, and one of them is picked at random for this call. Entries that do not split
     * into exactly two parts on ':' are skipped, and if none are left the result is false.
     */
    public boolean sendProduceDataSync(String brokerStr,String topicName,List<String> contents){
        if(TextUtils.isEmpty(brokerStr)||TextUtils.isEmpty(topicName)||contents==null||contents.size()<=0){
            return false;
        }
        // String.split drops trailing empty strings, so "a:9092," yields a single entry and takes
        // the single-broker branch below.
        String[] bStr = brokerStr.split(",");
        if(bStr.length>1){
            List<Borker> bList = new ArrayList<>();
            for(String str:bStr){
                if(!TextUtils.isEmpty(str)){
                    String[] temp = str.split(":");
                    if(temp.length==2){
                        // Integer.parseInt throws on a non-numeric port, and this overload does
                        // not catch it, so the exception reaches the caller.
                        Borker borker = new Borker(temp[0],Integer.parseInt(temp[1]));
                        bList.add(borker);
                    }
                }
            }
            if(bList.size()>0) {
                // getRandomNum returns an index in [0, size), and the guard above keeps size at
                // least 1.
                Borker borker = bList.get(getRandomNum(bList.size()));
                return sendProduceDataSync(borker, topicName, contents);
            }
        }else{
            String str = bStr[0];
            if(!TextUtils.isEmpty(str)){
                String[] temp = str.split(":");
                if(temp.length==2){
                    Borker borker = new Borker(temp[0],Integer.parseInt(temp[1]));
                    return sendProduceDataSync(borker,topicName,contents);
                }
            }
        }
        return false;
    }

    public boolean sendProduceDataSync(Borker borker,String topicName,String content){
        List<String> contents = new ArrayList<>();
        contents.add(content);
        return sendProduceDataSync(borker,topicName,contents);
    }

    /**
     * Fetches or reuses metadata, finds the topic whose name matches, picks one partition, and
     * sends to every node whose id equals that partition's leader until one reply carries error
     * code 0. Any other outcome returns false and clears lastMetaTime, so the next call fetches
     * metadata again.
     */
    public boolean  sendProduceDataSync(Borker borker,String topicName,List<String> contents){
        MetaRespBean metaDataBean = getMeta(borker,topicName);
        if(metaDataBean!=null){
            List<MetaTopicBean> metaTopBeanList = metaDataBean.getTopicBeanList();
            List<MetaNodeBean> metaNodeBeanList = metaDataBean.getNodeBeanList();
            if(metaTopBeanList!=null&&metaTopBeanList.size()>0){
                for(MetaTopicBean topicBean:metaTopBeanList){
                    if(topicBean.getName().equals(topicName)){
                        List<MetaPartionBean> partionList = topicBean.getPartionBeanList();
                        if(partionList!=null&&partionList.size()>0){
                            // The partition is picked by index: the device number modulo the
                            // number of partitions. For example, 17 with 4 partitions gives index
                            // 1. While the metadata stays the same, a device keeps hitting the
                            // same partition.
                            int partionNum = (int)(NetUtil.getUniqueMacNum(MeltaRa.appContext)%partionList.size());
                            SLog.d(TAG,"use partion num:"+partionNum);
                            // The list holds only partitions that reported no error, so an index
                            // position need not equal the partition id. The id sent is taken from
                            // the bean.
                            MetaPartionBean partionBean= partionList.get(partionNum);
                            int leaderId = partionBean.getLeader();
                            if(metaNodeBeanList!=null&&metaNodeBeanList.size()>0){
                                // Shuffles the node list in place. A send is attempted only for
                                // nodes whose id matches leaderId, so the order matters only when
                                // several entries share that id.
                                Collections.shuffle(metaNodeBeanList);
                                for(MetaNodeBean nodeBean:metaNodeBeanList){
                                    if(nodeBean.getId()==leaderId){
                                        ProduceRespBean resp = sendProduceDataSync(new Borker(nodeBean.getHost(),nodeBean.getPort()),topicName,partionBean.getId(),contents);
                                        // The reply's error code is the one from the last
                                        // partition entry that parseProduceResponse read. A null
                                        // reply means the connection, the read or the parse
                                        // failed.
                                        if(resp!=null&&resp.getErrorCode()==0){
                                            SLog.d(TAG,"sendProduceDataSync:true");
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        SLog.d(TAG,"sendProduceDataSync:false");
        // Resetting the timestamp makes getMeta skip the 24-hour cache on the next call.
        lastMetaTime = 0;
        return false;
    }


    public ProduceRespBean sendProduceDataSync(Borker borker, String topicName, int partionId, String content) {
        List<String> contents = new ArrayList<>();
        contents.add(content);
        return sendProduceDataSync(borker,topicName,partionId,contents);
    }

    /**
     * Sends one Produce request to the given broker for one partition. It returns the parsed
     * reply, or null when the send or the parse fails; exceptions are swallowed.
     */
    public ProduceRespBean sendProduceDataSync(Borker borker, String topicName, int partionId, List<String> contents) {
        try {
            // The correlation id is the current epoch time in seconds cast to int. Two requests
            // made in the same second share it.
            int correlationId = (int)(System.currentTimeMillis()/1000);
            // Records are always sent here without gzip wrapping.
            byte[] datas = createProducDatas(topicName, correlationId, partionId, contents, false);
            byte[] resultData = sendData(borker.getHost(), borker.getPort(), datas);
            if(resultData!=null){
                return parseProduceResponse(resultData);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 同步获取meta数据
     * @param borker
     * @param topicName
     * @return
     */
    public MetaRespBean sendMetaDataSync(Borker borker, String topicName) {
        try {
            // A null broker or an empty topic returns null before any socket is opened.
            if(borker==null||TextUtils.isEmpty(topicName)){ return null; }
            int correlationId = (int)(System.currentTimeMillis()/1000);
            byte[] send = createMetaData(topicName, correlationId);
            byte[] response = sendData(borker.getHost(), borker.getPort(), send);
            if(response!=null){
                return parseMetaResponse(response);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 获取topic meta数据
     * 处理meta是没有做负载均衡
     * @param borker
     * @param topicName
     * @return
     */
    private MetaRespBean getMeta(Borker borker, String topicName) {
        // Metadata is refetched when more than 24 hours (86,400,000 ms) have passed since the
        // last accepted fetch, after a failed send, or when it was fetched from another broker or
        // for another topic; otherwise the static cache is returned without contacting the
        // broker. The cache and timestamp are static, so all instances share them.
        long nowTime = System.currentTimeMillis();
        String key = borker.getHost() + ":" + borker.getPort() + "/" + topicName;
        if((nowTime-lastMetaTime)>1000*60*60*24 || !key.equals(metaCacheKey)){
            MetaRespBean metaDataBean = null;
            try {
                metaDataBean = sendMetaDataSync(borker,topicName);
                // A reply is accepted only if its correlation id is positive and it lists at least
                // one node and one topic; otherwise the timestamp is not advanced, so the next
                // call retries, and the previous cache is returned if it is for the same broker and
                // topic (else null).
                if(metaDataBean!=null&&metaDataBean.getCorrId()>0&&
                        metaDataBean.getNodeBeanList()!=null&&metaDataBean.getNodeBeanList().size()>0
                        &&metaDataBean.getTopicBeanList()!=null&&metaDataBean.getTopicBeanList().size()>0){
                    lastMetaTime = nowTime;
                    metaDataBeanCache = metaDataBean;
                    metaCacheKey = key;
                    return metaDataBean;
                }
            } catch (Exception e) {
            }
        }
        return key.equals(metaCacheKey) ? metaDataBeanCache : null;
    }

    /**
     * 组装meta数据
     *
     * @param topicName
     * @param correlationId
     * @return
     */
    private byte[] createMetaData(String topicName, int correlationId) {
        // The body asks for exactly one topic; it is produced by getMetaData.
        byte[] metaData = getMetaData(topicName);
        // API key 3 is the Kafka Metadata request, version 0, and the client id is "rdKafka".
        byte[] requestMessage = getRequestMessage((short) 3, (short) 0, correlationId, "rdKafka", metaData);
        byte[] request = getRequest(requestMessage);
        return request;
    }

    /**
     * 组装生产数据(单条数据)
     *
     * @param topicName
     * @param correlationId
     * @param partionId
     * @param content
     * @param needCompress
     * @return
     */
    private byte[] createProducData(String topicName, int correlationId, int partionId, String content, boolean needCompress) {
        // Single-record convenience form of createProducDatas.
        List<String> ctList = new ArrayList<>();
        ctList.add(content);
        return createProducDatas(topicName,correlationId,partionId,ctList,needCompress);
    }

    /**
     * 组装生产数据(多条数据)
     * @param topicName
     * @param correlationId
     * @param partionId
     * @param contents
     * @param needCompress
     * @return
     */
    private byte[] createProducDatas(String topicName, int correlationId, int partionId, List<String> contents, boolean needCompress) {
        // An empty or null list builds no request and returns null.
        if(contents==null||contents.size()<=0){
            return null;
        }
        List<byte[]> partitionData = new ArrayList<>();
        // Compressed layout: every record becomes its own message and message set, with offsets
        // 1..n. The sets are joined and gzipped, and the gzipped bytes become the value of one
        // outer message.
        if(needCompress){ //使用压缩
            List<byte[]> messageSets = new ArrayList<>();
            for(int i=0;i<contents.size();i++){
                byte[] content = contents.get(i).getBytes();
                byte[] message = getMessage(content,(byte)0);
                messageSets.add(getMessageSet(i+1,message));
            }
            byte[] messageSet = getMessagesSets(messageSets);
            //压缩
            byte[] compressMessageSet = CompressUtil.gzip(messageSet);
            // Attribute value 1 marks the outer message's value as gzip-compressed in the Kafka v0
            // message format.
            byte[] message = getMessage(compressMessageSet,(byte)1);
            // The outer message set carries offset n, the record count, and is the only partition
            // entry.
            partitionData.add(getPartitionData(partionId,getMessageSet(contents.size(),message)));
        }else{//普通上报
            // Uncompressed layout: each record gets its own partition entry with the same
            // partition id, so three records produce three entries in one topic block.
            for(int i=0;i<contents.size();i++){
                byte[] content = contents.get(i).getBytes();
                byte[] message = getMessage(content,(byte)0);
                partitionData.add(getPartitionData(partionId,getMessageSet(i+1,message)));
            }
        }
        byte[] topicData = getTopicData(topicName, partitionData);
        List<byte[]> produceData = new ArrayList<>();
        produceData.add(topicData);
        // acks is 1, so only the leader has to acknowledge, and the broker timeout is 10000 ms.
        byte[] produceDatas = getProduceData((short) 1, 10000, produceData);
        // API key 0 is the Kafka Produce request, sent as version 1.
        byte[] requestMessage = getRequestMessage((short) 0, (short) 1, correlationId, "rdKafka", produceDatas);
        byte[] request = getRequest(requestMessage);
        return request;
    }

    /**
     * 给requestMessage上加上4字节总长度
     * @param requestMessage
     * @return
     */
    private byte[] getRequest(byte[] requestMessage) {
        // The prefix holds the length of the rest and not of itself. For example, a 26-byte
        // message yields 30 bytes starting with the int 26.
        ByteBuffer buffer = ByteBuffer.allocate(4 + requestMessage.length);
        buffer.putInt(requestMessage.length);
        buffer.put(requestMessage);
        return buffer.array();
    }

    /**
     * 填充meta数据
     *
     * @param topicName
     * @return
     */
    private byte[] getMetaData(String topicName) {
        // Layout is a 4-byte topic count, a 2-byte name length, then the name bytes. For "log"
        // that is 4 + 2 + 3 = 9 bytes, using the platform default charset for both the length and
        // the bytes.
        ByteBuffer bb = ByteBuffer.allocate(4 + 2 + topicName.getBytes().length);
        //topic数量
        bb.putInt(1);
        //topic名字长度
        bb.putShort((short) topicName.getBytes().length);
        //topicName下面已开始存topic名
        bb.put(topicName.getBytes());
        return bb.array();
    }

    /**
     * 填充RequestMessage
     *
     * @param apiKey
     * @param apiVersion
     * @param correlationId
     * @param clientId
     * @param data
     * @return
     */
    private byte[] getRequestMessage(short apiKey, short apiVersion, int correlationId, String clientId, byte[] data) {
        // The 10 fixed bytes are 2 for the api key, 2 for the version, 4 for the correlation id
        // and 2 for the client id length. With "rdKafka" (7 bytes) and a 9-byte body the result is
        // 26 bytes.
        ByteBuffer bb = ByteBuffer.allocate(10 + clientId.getBytes().length + data.length);
        bb.putShort(apiKey);
        bb.putShort(apiVersion);
        bb.putInt(correlationId);
        bb.putShort((short) clientId.getBytes().length);
        bb.put(clientId.getBytes());
        bb.put(data);
        return bb.array();
    }

    /**
     * @param acks
     * @param timeout
     * @param topicData
     * @return
     */
    private byte[] getProduceData(short acks, int timeout, List<byte[]> topicData) {
        // With no topic blocks the body is empty, with no acks or timeout fields at all.
        if (topicData == null || topicData.size() <= 0) {
            return new byte[0];
        }
        // 2 bytes for acks, 4 for timeout and 4 for the topic count, followed by the topic blocks
        // as they are.
        int totalSize = 2 + 4 + 4;
        for (byte[] bs : topicData) {
            totalSize += bs.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(totalSize);
        bb.putShort(acks);
        bb.putInt(timeout);
        bb.putInt(topicData.size());
        for (byte[] bs : topicData) {
            bb.put(bs);
        }
        return bb.array();
    }

    /**
     * @param topicName
     * @param partitionData
     * @return
     */
    private byte[] getTopicData(String topicName, List<byte[]> partitionData) {
        // 2 bytes for the name length, the name bytes, and 4 for the partition count, plus each
        // partition entry's size.
        int total = 2 + topicName.getBytes().length + 4;
        if (partitionData != null && partitionData.size() > 0) {
            for (byte[] bs : partitionData) {
                total += bs.length;
            }
        }
        ByteBuffer bb = ByteBuffer.allocate(total);
        bb.putShort((short) topicName.getBytes().length);//2
        bb.put(topicName.getBytes());//topicName.getBytes().length
        bb.putInt(partitionData.size());//4
        if (partitionData != null && partitionData.size() > 0) {
            for (byte[] bs : partitionData) {
                bb.put(bs);
            }
        }
        return bb.array();
    }

    /**
     * @param partitionId
     * @param messageSet
     * @return
     */
    private byte[] getPartitionData(int partitionId, byte[] messageSet) {
        // 4 bytes for the partition id and 4 for the message-set size come before the set. For
        // example, a 28-byte set gives a 36-byte entry.
        ByteBuffer bb = ByteBuffer.allocate(4 + 4 + messageSet.length);
        bb.putInt(partitionId);
        bb.putInt(messageSet.length);
        bb.put(messageSet);
        return bb.array();
    }

    /**
     * @param messageSets
     * @return
     */
    private byte[] getMessagesSets(List<byte[]> messageSets) {
        // Plain concatenation of already-built message sets, used only for the gzip path.
        int total = 0;
        for (byte[] bs : messageSets) {
            total += bs.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(total);
        for (byte[] bs : messageSets) {
            bb.put(bs);
        }
        return bb.array();
    }

    /**
     * @param offset
     * @param message
     * @return
     */
    private byte[] getMessageSet(long offset, byte[] message) {
        // 8 bytes of offset and 4 of message size come before the message. A 16-byte message gives
        // 28 bytes.
        ByteBuffer bb = ByteBuffer.allocate(8 + 4 + message.length);
        bb.putLong(offset);
        bb.putInt(message.length);
        bb.put(message);
        return bb.array();
    }

    /**
     * 该方法用于构建请求包的内容信息
     *
     * @param key
     * @param isCompress
     * @return
     */
    private byte[] getMessage(byte[] key, byte isCompress) {
        // Builds a Kafka v0 message: crc(4), magic(1), attributes(1), key length(4), value
        // length(4), value. The parameter named key is written as the value, and -1 marks a null
        // key. The record "hi" gives 14 + 2 = 16 bytes.
        byte magic = 0x00;
        byte attributes = isCompress;
        int keyLength = -1;
        int valueLength = key.length;
        ByteBuffer bb = ByteBuffer.allocate(1 + 1 + 4 + 4 + key.length);
        bb.put(magic);
        bb.put(attributes);
        bb.putInt(keyLength);
        bb.putInt(valueLength);
        bb.put(key);
        byte[] value = bb.array();
        // The CRC covers everything from the magic byte onward. Its low 32 bits are written in
        // front of the message.
        long crc32 = CRC32Util.calcCrc32(value);
        ByteBuffer bb2 = ByteBuffer.allocate(4 + value.length);
        bb2.putInt((int) crc32);
        bb2.put(value);
        value = bb2.array();
        bb2.clear();
        bb.clear();
        return value;
    }

    /**
     * 解析metaResponse数据
     *
     * @param data
     * @return
     */
    private MetaRespBean parseMetaResponse(byte[] data) {
        // Decodes a Metadata v0 reply in wire order: correlation id, brokers (id, host, port),
        // then topics with their partitions. The data starts at the correlation id because
        // sendData has already consumed the size prefix. A short or malformed buffer throws a
        // buffer underflow exception, which makes the result null.
        try{
            MetaRespBean meta = new MetaRespBean();
            ByteBuffer bb = ByteBuffer.wrap(data);
            meta.setCorrId(bb.getInt());
            //pasrse node
            int nodeSize = bb.getInt();
            // With zero brokers the node list is never set on the bean, and getMeta then rejects
            // the reply.
            if (nodeSize > 0) {
                int nodeId;
                byte[] hostbytes;
                String host;
                int port;
                List<MetaNodeBean> nodeList = new ArrayList<>();
                for (int i = 0; i < nodeSize; i++) {
                    nodeId = bb.getInt();
                    // Each host name is read as a 2-byte length followed by that many bytes.
                    hostbytes = new byte[bb.getShort()];
                    bb.get(hostbytes);
                    host = new String(hostbytes);
                    port = bb.getInt();
                    nodeList.add(new MetaNodeBean(nodeId, host, port));
                }
                meta.setNodeBeanList(nodeList);
            }
            //parse topic
            int topicSize = bb.getInt();
            if (topicSize > 0) {
                byte[] partnameBytes;
                short topicMetaErrorCode;
                List<MetaTopicBean> topicList = new ArrayList<>();
                for (int i = 0; i < topicSize; i++) {
                    // In this format the topic error code comes before the topic name.
                    topicMetaErrorCode = bb.getShort();
                    MetaTopicBean topic = new MetaTopicBean();
                    partnameBytes = new byte[bb.getShort()];
                    bb.get(partnameBytes);
                    String topicName = new String(partnameBytes);
                    topic.setErrorCode(topicMetaErrorCode);
                    topic.setName(topicName);
                    int partionSize = bb.getInt();
                    if (partionSize > 0) {
                        short partionMetaErrorCode;
                        int partionId;
                        int leader;
                        int[] replicas = null;
                        int replicaSize;
                        int[] isrs = null;
                        int isrSize;
                        MetaPartionBean partion;
                        List<MetaPartionBean> partitionList = new ArrayList<>();
                        for (int j = 0; j < partionSize; j++) {
                            partion = new MetaPartionBean();
                            partionMetaErrorCode = bb.getShort();
                            partionId = bb.getInt();
                            leader = bb.getInt();
                            replicaSize = bb.getInt();
                            // Replica and in-sync-replica ids are read in full even though only id
                            // and leader are used when sending; skipping them would misalign every
                            // later read.
                            replicas = new int[replicaSize];
                            if (replicaSize > 0) {
                                for (int k = 0; k < replicaSize; k++) {
                                    replicas[k] = bb.getInt();
                                }
                            }
                            isrSize = bb.getInt();
                            isrs = new int[isrSize];
                            if (isrSize > 0) {
                                for (int l = 0; l < isrSize; l++) {
                                    isrs[l] = bb.getInt();
                                }
                            }
                            partion.setId(partionId);
                            partion.setLeader(leader);
                            partion.setReplicas(replicas);
                            partion.setIsr(isrs);
                            partion.setErrorCode(partionMetaErrorCode);
                            // Partitions that report an error are dropped, so they can never be
                            // picked in sendProduceDataSync.
                            if(partion.getErrorCode()==0){
                                partitionList.add(partion);
                            }
                        }
                        topic.setPartionBeanList(partitionList);
                    }
                    // Topics that report an error are dropped, which makes the topic-name match in
                    // sendProduceDataSync fail for them.
                    if(topic.getErrorCode()==0){
                        topicList.add(topic);
                    }
                }
                meta.setTopicBeanList(topicList);
            }
            bb.clear();
            return meta;
        }catch(Exception e){

        }
        return null;
    }

    /**
     * 解析produceResponse数据
     *
     * @param data
     * @return
     */
    private ProduceRespBean parseProduceResponse(byte[] data) {
        try{
            // Reads correlation id, then per topic a name and a list of partition entries (id,
            // error code, base offset). Nothing after the last partition entry is read. Any
            // exception is printed and null is returned.
            ProduceRespBean produceResp = new ProduceRespBean();
            ByteBuffer bb = ByteBuffer.wrap(data);
            int correlationId = bb.getInt();
            int topicSize = bb.getInt();
            if (topicSize > 0) {
                byte[] partnameBytes;
                String topicName;
                int partionSize;
                ProduceTopicBean topic;
                int partionId;
                long offset;
                short partionErrorCode;
                List<ProduceTopicBean> topicList = new ArrayList<>();
                for (int i = 0; i < topicSize; i++) {
                    topic = new ProduceTopicBean();
                    partnameBytes = new byte[bb.getShort()];
                    bb.get(partnameBytes);
                    topicName = new String(partnameBytes);
                    partionSize = bb.getInt();
                    if (partionSize > 0) {
                        List<ProducePartionBean> producePartionBeanList = new ArrayList<>();
                        ProducePartionBean producePartionBean;
                        for (int j = 0; j < partionSize; j++) {
                            producePartionBean = new ProducePartionBean();
                            partionId = bb.getInt();
                            partionErrorCode = bb.getShort();
                            offset = bb.getLong();
                            // The response-level error code is overwritten for every partition
                            // entry, so it ends up holding the last entry's code.
                            produceResp.setErrorCode(partionErrorCode);
                            producePartionBean.setErrorCode(partionErrorCode);
                            producePartionBean.setId(partionId);
                            producePartionBean.setOffset(offset);
                            producePartionBeanList.add(producePartionBean);
                        }
                        topic.setPartionBeanList(producePartionBeanList);
                    }
                    topic.setName(topicName);
                    topicList.add(topic);
                }
                produceResp.setTopicBeanList(topicList);
            }
            produceResp.setCorrId(correlationId);
            return produceResp;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * kafkaSocket发送
     *
     * @param ip
     * @param port
     * @param datas
     * @return
     */
    private byte[] sendData(String ip, int port, byte[] datas) {
        // Opens a new socket for every request, writes the whole request, then reads one
        // size-prefixed reply. It returns the reply body without its 4-byte prefix, or null on any
        // exception; the streams and socket are closed in finally.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Socket client = null;
        OutputStream output = null;
        InputStream input = null;
        byte[] readbuff = new byte[1024];
        try {
            client = new Socket();
            InetSocketAddress serverAddr = new InetSocketAddress(ip, port);
            // Both connecting and each blocking read give up after 5000 ms. The resulting
            // exception is printed and yields null.
            client.setSoTimeout(5000);
            client.connect(serverAddr, 5000);
            output = client.getOutputStream();
            input = client.getInputStream();
            /**************** 写socket输入数据 *******************/
            Thread.sleep(100);
            output.write(datas, 0, datas.length);
            output.flush();
            /************** 读取socket返回的数据内容 *******************/
            int totalLengthAllocateByte = 4;
            byte[] lengthBuffer = new byte[totalLengthAllocateByte];
            // The first four bytes are the big-endian reply size, read into lengthBuffer by a
            // single read call.
            input.read(lengthBuffer);
            ByteBuffer bb = ByteBuffer.wrap(lengthBuffer);
            int totalSize = bb.getInt();
            bb.clear();
            lengthBuffer = null;
            SLog.d(TAG,"totalLen:"+totalSize);
            // A size of zero or less skips the read loop and returns an empty array.
            if (totalSize > 0) {
                int i;
                // Reads in chunks of up to 1024 bytes until at least totalSize bytes have arrived
                // or the stream ends. For example, a 2500-byte reply takes three reads of 1024,
                // 1024 and 452 bytes.
                while ((i = input.read(readbuff)) != -1) {
                    bos.write(readbuff, 0, i);
                    if(bos.size()>=totalSize){
                        break;
                    }
                }
            }
            datas = bos.toByteArray();
            return datas;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {

                }
            }
            try {
                client.close();
            } catch (IOException e) {

            }
            try {
                bos.close();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Maps nextInt(endNum) into the range by modulo and offset. With startNum 1 and endNum 5,
     * nextInt gives 0..4, modulo 5 leaves it unchanged, and adding 1 gives 1..5.
     */
    private int getRandom(int startNum, int endNum) {
        Random random = new Random();
        return random.nextInt(endNum) % (endNum - startNum + 1) + startNum;
    }

    /**
     * Returns a value in [0, max); max must be positive, or Random.nextInt throws
     * IllegalArgumentException.
     */
    private int getRandomNum(int max){
        Random random = new Random();
        return random.nextInt(max);
    }

    /**
     * Host and port pair used both for brokers parsed from the caller's string and for leader
     * nodes taken from metadata replies.
     */
    public static class Borker{
        private String host;
        private int port;

        public Borker(){

        }

        public Borker(String host,int port){
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

}
