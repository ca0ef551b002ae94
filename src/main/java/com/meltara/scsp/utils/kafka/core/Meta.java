/*
 * Four plain beans nest as a Metadata response holding lists of brokers and topics, with each
 * topic holding its partitions. Brokers are immutable once built from id, host and port; the other
 * beans are filled field by field through setters, and their list fields stay null until set.
 */
package com.meltara.scsp.utils.kafka.core;

import java.util.List;

/**
 * The parts of a Kafka Metadata (v0) response that KafkaProducerUtil reads: brokers, topics and
 * their partitions.
 */
public class Meta {

    public static class MetaRespBean {
        /**
         * The Kafka correlation id, which a broker copies from the request so a reply can be
         * matched to the request that caused it.
         */
        private int corrId;
        private List<MetaNodeBean> nodeBeanList;
        private List<MetaTopicBean> topicBeanList;

        public int getCorrId() {
            return corrId;
        }

        public void setCorrId(int corrId) {
            this.corrId = corrId;
        }

        public List<MetaNodeBean> getNodeBeanList() {
            return nodeBeanList;
        }

        public void setNodeBeanList(List<MetaNodeBean> nodeBeanList) {
            this.nodeBeanList = nodeBeanList;
        }

        public List<MetaTopicBean> getTopicBeanList() {
            return topicBeanList;
        }

        public void setTopicBeanList(List<MetaTopicBean> topicBeanList) {
            this.topicBeanList = topicBeanList;
        }
    }

    public static class MetaNodeBean {
        private final int id;
        private final String host;
        private final int port;

        /**
         * id, host and port are final and set only here, so a broker entry cannot change after
         * parsing.
         */
        public MetaNodeBean(int id, String host, int port) {
            this.id = id;
            this.host = host;
            this.port = port;
        }

        public int getId() {
            return id;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    public static class MetaTopicBean {
        /**
         * A Kafka int16 error code for this topic; 0 means no error.
         */
        private short errorCode;
        private String name;
        private List<MetaPartionBean> partionBeanList;

        public short getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(short errorCode) {
            this.errorCode = errorCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<MetaPartionBean> getPartionBeanList() {
            return partionBeanList;
        }

        public void setPartionBeanList(List<MetaPartionBean> partionBeanList) {
            this.partionBeanList = partionBeanList;
        }
    }

    public static class MetaPartionBean {
        private short errorCode;
        private int id;
        /**
         * The id of the broker leading this partition, which can be matched against
         * MetaNodeBean.getId() to find the host and port to send to.
         */
        private int leader;
        /**
         * Ids of the brokers holding copies, and below the in-sync subset; both arrays are stored
         * as passed, without copying.
         */
        private int[] replicas;
        private int[] isr;

        public short getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(short errorCode) {
            this.errorCode = errorCode;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getLeader() {
            return leader;
        }

        public void setLeader(int leader) {
            this.leader = leader;
        }

        public void setReplicas(int[] replicas) {
            this.replicas = replicas;
        }

        public void setIsr(int[] isr) {
            this.isr = isr;
        }
    }
}
