/*
 * Wraps a Handler so game messages can be paused and stopped: posts are dropped once terminated,
 * and handlers call isEnabledElseRepost to defer work while paused.
 */
package com.welvavik.preferance;

import android.os.Handler;
import android.os.Message;

public class GameHandler extends Handler {
    private static final long INTERVAL_CHECK_ENABLED = 500;

    /**
     * Counts nested pause calls; each resume undoes one, and the count never drops below zero.
     */
    private int mPausedCounter;
    private boolean mTerminated;

    public GameHandler(){
        super();
        mPausedCounter = 0;
        mTerminated = false;
    }

    public void postMessage(int what, int arg1, int arg2, long delayMillis) {
        if (!mTerminated)
            sendMessageDelayed(obtainMessage(what, arg1, arg2), delayMillis);
    }

    public void postMessage(int what, int arg1, int arg2, Object obj, long delayMillis) {
        if (!mTerminated)
            sendMessageDelayed(obtainMessage(what, arg1, arg2, obj), delayMillis);
    }

    public void postMessageAtTime(int what, int arg1, int arg2, long uptimeMills) {
        if (!mTerminated)
            sendMessageAtTime(obtainMessage(what, arg1, arg2), uptimeMills);
    }

    public void pause() {
        ++mPausedCounter;
    }

    public void resume() {
        if (mPausedCounter > 0)
            --mPausedCounter;
    }

    public boolean isEnabled() {
        return !mTerminated && mPausedCounter == 0;
    }

    /**
     * While paused, re-queues the message's what, arg1 and arg2 (not obj) every 500 ms until the
     * count returns to zero, and returns false so the caller skips it for now.
     */
    public boolean isEnabledElseRepost(Message msg) {
        if (mPausedCounter == 0)
            return true;
        else if (!mTerminated)
            postMessage(msg.what, msg.arg1, msg.arg2, INTERVAL_CHECK_ENABLED);
        return false;
    }

    public void terminate() {
        mTerminated = true;
        removeCallbacksAndMessages(null);
    }

    /**
     * Clears pending messages before allowing posts again, so nothing queued before terminate is
     * delivered.
     */
    void restart() {
        removeCallbacksAndMessages(null);
        mTerminated = false;
    }
}
