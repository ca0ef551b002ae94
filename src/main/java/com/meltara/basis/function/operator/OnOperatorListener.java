package com.meltara.basis.function.operator;

import com.meltara.basis.function.operator.data.OperatorData;

/**
 * Callbacks of one operator lookup, on the main thread: the start, then one of success, cancel or
 * fail.
 */
public interface OnOperatorListener {

    /**
     * Comes first; a listener can start showing progress here and end it in whichever of the three
     * others follows.
     */
    void onGetOperator();

    void onGetOperatorSuccess(OperatorData data);

    void onGetOperatorCancel();

    void onGetOperatorFail(int code, String msg);
}
