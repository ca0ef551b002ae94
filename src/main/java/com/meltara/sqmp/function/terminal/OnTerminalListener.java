/*
 * SQMP moves on to the signal step after success or fail, ignores onGetTerminalCancel, and turns
 * onGetTerminal into onSQMPTerminalStart.
 */
package com.meltara.sqmp.function.terminal;

import com.meltara.sqmp.function.terminal.data.TerminalData;

/**
 * Terminal callbacks, on the main thread.
 */
public interface OnTerminalListener {

    void onGetTerminal();

    void onGetTerminalSuccess(TerminalData terminalData);

    void onGetTerminalFail(int code, String msg);

    void onGetTerminalCancel();
}
