/*
 * Starts a verification that reports to a listener, and releases it.
 */
package com.meltara.ssop.function.verify;

import android.content.Context;

public interface IVerify {

    void startVerify(Context context, OnVerifyListener l);

    void release();
}
