/*
 * Pairs a value that is available at once with a Future for background work tied to it. get
 * returns the value without waiting, while waitForCompletion blocks on the Future, optionally
 * bounded by a timeout in milliseconds.
 */
package de.garrinor.xmljobs.flow.action;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Rückgabewert einer asynchronen Aktion.
 */
public class AsyncActionResult<T> {

    /**
     * Wert der asynchronen Aktion.
     */
    private final T value;

    /**
     * Future, das das Ergebnis der Aktion beinhaltet.
     */
    private final Future<Void> future;

    public AsyncActionResult(T value, Future<Void> future) {
        super();
        this.value = value;
        this.future = future;
    }

    public T get() {
        return value;
    }

    public void waitForCompletion(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
        future.get(timeout, TimeUnit.MILLISECONDS);
    }

    public void waitForCompletion() throws InterruptedException, ExecutionException {
        future.get();
    }
    
    /**
     * Interrupts the running task when cancelling; a finished Future is left as it is.
     */
    public void cancel() {
    	if (!future.isDone()) {
    		future.cancel(true);
    	}
    }
}
