/*
 * The cancel request and the check that a job polls between its steps.
 */
package com.ixlerel.dev739608.app921747;

/**
 * A running job that another thread may ask to stop.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
