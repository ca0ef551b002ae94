package com.meltara.ssmp.function.node.data;

import java.io.Serializable;
import java.util.List;

/**
 * The node list of one request: the test session, the speed type, the speed-up settings (optTest,
 * optRate "min,max", upBdRate) and the nodes. score is the download average a test reached with
 * it; the cache keeps the list with the highest.
 */
public class NodeListData implements Serializable {
    private int speedType;
    private String sessionId;
    private int optTest;
    private String optRate;
    private double upBdRate;
    private List<NodeData> nodeList;
    private long score;

    public void setSpeedType(int speedType) {
        this.speedType = speedType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getOptTest() {
        return optTest;
    }

    public void setOptTest(int optTest) {
        this.optTest = optTest;
    }

    public String getOptRate() {
        return optRate;
    }

    public void setOptRate(String optRate) {
        this.optRate = optRate;
    }

    public double getUpBdRate() {
        return upBdRate;
    }

    public void setUpBdRate(double upBdRate) {
        this.upBdRate = upBdRate;
    }

    public List<NodeData> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<NodeData> nodeList) {
        this.nodeList = nodeList;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "NodeListData{speedType=" + speedType + ", sessionId=" + sessionId + ", optTest=" + optTest
                + ", optRate=" + optRate + ", upBdRate=" + upBdRate + ", score=" + score + ", nodeList=" + nodeList + "}";
    }
}
