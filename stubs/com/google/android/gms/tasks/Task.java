// Stand-in for play-services-tasks: the outcome of a job that finishes later; listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult>
{
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task()
    {
    }

    void complete(TResult result, Exception exception)
    {
        List<OnCompleteListener<TResult>> toCall;
        synchronized (this) {
            this.complete = true;
            this.result = result;
            this.exception = exception;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : toCall) {
            deliver(listener);
        }
    }

    private void deliver(OnCompleteListener<TResult> listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }

    public synchronized boolean isComplete()
    {
        return complete;
    }

    public synchronized boolean isSuccessful()
    {
        return complete && exception == null;
    }

    public synchronized TResult getResult()
    {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            // The real Task throws RuntimeExecutionException, a RuntimeException subclass,
            // wrapping the failure; here it is a plain RuntimeException.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException()
    {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        deliver(listener);
        return this;
    }
}
