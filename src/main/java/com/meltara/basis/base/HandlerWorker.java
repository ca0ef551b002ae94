/*
 * Base class that gives a subclass one background HandlerThread, named after the subclass's simple
 * name, plus a work Handler on that thread and a Handler on the main looper. startThread and
 * stopThread are synchronized, so concurrent calls on one instance run one at a time. After a
 * stop, a later start builds a new thread.
 */
package com.meltara.basis.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerWorker {

    protected String tag = this.getClass().getSimpleName();

    private HandlerThread handlerThread;
    protected Handler workHandler;
    protected Handler mainHandler;


    protected boolean running = false;

    public HandlerWorker() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each step creates only what is missing, so repeated calls reuse the running thread and
     * handler.
     */
    protected synchronized void startThread() {

        if (handlerThread == null) {
            //子线程
            handlerThread = new HandlerThread(tag);
        }

        if (!handlerThread.isAlive()) {
            handlerThread.start();
        }

        if (workHandler == null) {
            // getLooper blocks until the just-started thread has prepared its looper, so the
            // handler is never built without a looper.
            workHandler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Pending messages are dropped before the looper quits. Both references are cleared in finally
     * blocks so that the next startThread creates a new HandlerThread.
     */
    protected synchronized void stopThread() {

        try {
            if (workHandler != null) {
                workHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {

        } finally {
            workHandler = null;
        }

        try {
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread.interrupt();
            }
        } catch (Exception e) {

        } finally {
            handlerThread = null;
        }
    }


}
