package com.meltara.ssmp.function.node;

import android.content.Context;

import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.ssmp.function.node.data.NodeListData;

/**
 * 测速节点: fetches the speed-test nodes for this device (the strategy adds its region and
 * operator) and keeps the best list as a fallback.
 */
public interface INode {

    void getNode(Context context, OnNodeListener listener);

    void getNode(Context context, StrategyData strategy, OnNodeListener listener);

    /**
     * The node config adds the local-nodes choice to the request.
     */
    void getNode(Context context, NodeConfig nodeConfig, OnNodeListener listener);

    void getNode(Context context, StrategyData strategy, NodeConfig nodeConfig, OnNodeListener listener);

    /**
     * The cache keeps only the list with the highest score as the fallback.
     */
    void saveCacheNodeListData(NodeListData nodeListData);

    void stopGetNode();

    void release();
}
