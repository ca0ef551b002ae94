package com.meltara.ssmp.function.node;

import com.meltara.ssmp.function.node.data.NodeListData;

/**
 * Node list callbacks, on the main thread.
 */
public interface OnNodeListener {

    void onGetNode();

    void onGetNodeSuccess(NodeListData nodeListData);

    void onGetNodeFail(int code, String msg);

    void onGetNodeCancel();
}
