package com.dorsaren.task;

/**
 * An abstract class for a task that load a data from an specified source.
 */
public abstract class LoadTask implements Runnable {
    /**
     * Package-private, so only classes in this package can extend it.
     */
    LoadTask() {}
}
