/*
 * Runs a task on an executor supplied by the caller and waits a bounded time for its result,
 * returning a fallback value on timeout. A run that finishes or fails resets the timeout count to
 * zero, and a counted timeout raises it by one. getTimeoutCount therefore shows how many counted
 * timeouts happened in a row.
 */
package com.calvelia.activities.support;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TimeoutRunner {

    private static final Logger logger = Logger.getLogger("TimeoutBlock");

    private final String timeoutName;
    private final boolean interruptOnTimeout;
    private final ExecutorService executor;

    private volatile int timeoutCount = 0;

    public TimeoutRunner(String timeoutName, boolean interruptOnTimeout, ExecutorService executor) {

        this.timeoutName = timeoutName;
        this.interruptOnTimeout = interruptOnTimeout;
        this.executor = executor;

    }

    public int getTimeoutCount() {
        return timeoutCount;
    }

    public <T> T callWithTimeout(Callable<T> task, Callable<T> onTimeout, long timeout, TimeUnit timeUnit) throws Exception {
        return callWithTimeout(task, onTimeout, timeout, timeUnit, true);
    }

    public <T> T callWithTimeout(Callable<T> task, Callable<T> onTimeout, long timeout, TimeUnit timeUnit, boolean countTimeouts) throws Exception {

        Future<T> resultFuture = executor.submit(task);
        try {

            T result = resultFuture.get(timeout, timeUnit);
            timeoutCount = 0;
            return result;

        } catch (InterruptedException ex) {

            // The waiting thread was interrupted. The flag is restored and control falls through
            // to the fallback, and the submitted task is not cancelled.
            Thread.currentThread().interrupt();

        } catch (ExecutionException ex) {

            timeoutCount = 0;

            // The task's own exception is rethrown unwrapped. A throwable that is neither an Error
            // nor an Exception is wrapped in IllegalStateException.
            Throwable cause = ex.getCause();
            if (cause instanceof Error) {
                throw (Error) cause;
            } else  if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new IllegalStateException(cause);

        } catch (TimeoutException ex) {

            if(countTimeouts) {
                timeoutCount += 1;
                // In the message, {0} is the timeout truncated to whole seconds, so 500 ms logs 0.
                // {1} is the name and {2} is the running count.
                logger.log(Level.WARNING, "Timeout on block execution ({0} seconds - {2}):{1}",
                        new Object[]{timeUnit.toSeconds(timeout), timeoutName, timeoutCount});
            }

            // cancel(true) interrupts the task's thread. With false, the task may keep running in
            // the background.
            resultFuture.cancel(interruptOnTimeout);
        }

        return (onTimeout != null) ? onTimeout.call() : null;

    }

    public void runWithTimeout(Runnable task, long timeout, TimeUnit timeUnit) throws Exception {
        // Unlike the short form of callWithTimeout, this form does not count timeouts.
        runWithTimeout(task, timeout, timeUnit, false);
    }

    public void runWithTimeout(Runnable task, long timeout, TimeUnit timeUnit, boolean countTimeouts) throws Exception {
        callWithTimeout(() -> {
            task.run();
            return null;
        }, null, timeout, timeUnit, countTimeouts);
    }
	
}
