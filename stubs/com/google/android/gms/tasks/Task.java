// Stand-in for the Play services task: it completes with a result or an exception, and hands it to
// its listeners on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class Task<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Callable<T> mWork;
    private T mResult;
    private Exception mException;
    private boolean mComplete;

    public Task(Callable<T> work) {
        mWork = work;
    }

    private void complete() {
        if (mComplete)
            return;
        try {
            mResult = mWork.call();
        } catch (Exception e) {
            mException = e;
        }
        mComplete = true;
    }

    public boolean isSuccessful() {
        return mComplete && mException == null;
    }

    public T getResult() {
        return mResult;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        mHandler.post(() -> {
            complete();
            listener.onComplete(this);
        });
        return this;
    }
}
