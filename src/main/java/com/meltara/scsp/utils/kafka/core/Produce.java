/*
 * Three setter-filled beans mirror the response's nesting of topics and their partitions;
 * ProduceRespBean's error code is the only field with a getter, so it is the one value read back
 * from a parsed response.
 */
package com.meltara.scsp.utils.kafka.core;

import java.util.List;

/**
 * The parts of a Kafka Produce (v1) response that KafkaProducerUtil parses; the response's error
 * code decides whether a send succeeded.
 */
public class Produce {

    public static class ProduceRespBean {
        private int corrId;
        /**
         * A Kafka int16 error code; 0 means the broker reported no error.
         */
        private short errorCode;
        private List<ProduceTopicBean> topicBeanList;

        public void setCorrId(int corrId) {
            this.corrId = corrId;
        }

        public short getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(short errorCode) {
            this.errorCode = errorCode;
        }

        public void setTopicBeanList(List<ProduceTopicBean> topicBeanList) {
            this.topicBeanList = topicBeanList;
        }
    }

    public static class ProduceTopicBean {
        private String name;
        private List<ProducePartionBean> partionBeanList;

        public void setName(String name) {
            this.name = name;
        }

        public void setPartionBeanList(List<ProducePartionBean> partionBeanList) {
            this.partionBeanList = partionBeanList;
        }
    }

    public static class ProducePartionBean {
        /**
         * Error code for this one partition, kept apart from the response-level code above.
         */
        private short errorCode;
        private int id;
        /**
         * The offset the broker gave the first written message, a Kafka int64, hence long.
         */
        private long offset;

        public void setErrorCode(short errorCode) {
            this.errorCode = errorCode;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }
    }
}
