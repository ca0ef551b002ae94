package com.meltara.ssmp.function.node.data;

import com.meltara.ssmp.tactics.SSMPTactics;

import java.util.List;

/**
 * The node list of one request: the legacy tactics' speed type, speed-up settings (optTest,
 * optRate "min,max", upBdRate) and score (the download average a test reached with it; the cache
 * keeps the list with the highest), with the test session and the nodes.
 */
public class NodeListData extends SSMPTactics {
    /**
     * The speed type, speed-up settings and score come from SSMPTactics; only the session and the
     * nodes are this class's own.
     */
    private String sessionId;
    private List<NodeData> nodeList;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<NodeData> getNodeList() {
        return nodeList;
    }

    /**
     * The list is stored as passed, not copied.
     */
    public void setNodeList(List<NodeData> nodeList) {
        this.nodeList = nodeList;
    }

    @Override
    public String toString() {
        return "NodeListData{speedType=" + getSpeedType() + ", sessionId=" + sessionId + ", optTest=" + getOptTest()
                + ", optRate=" + getOptRate() + ", upBdRate=" + getUpBdRate() + ", score=" + getScore() + ", nodeList=" + nodeList + "}";
    }
}
