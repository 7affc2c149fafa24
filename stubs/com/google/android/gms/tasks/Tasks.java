// Stand-in for play-services-tasks: makes Tasks that are already done or that run a Callable on an Executor.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks
{
    private Tasks()
    {
    }

    public static <TResult> Task<TResult> forResult(TResult result)
    {
        Task<TResult> task = new Task<>();
        task.complete(result, null);
        return task;
    }

    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable)
    {
        Task<TResult> task = new Task<>();
        executor.execute(() -> {
            try {
                task.complete(callable.call(), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        });
        return task;
    }
}
