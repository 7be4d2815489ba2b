/*
 * A cancel flag that one thread sets and a running job reads between its steps.
 */
package com.ixlerel.dev739608.app921747;

/**
 * A Cancelable that a job polls between its steps.
 */
public class CancelFlag implements Cancelable {
    /**
     * volatile, so the job's thread sees a cancel made on another thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
