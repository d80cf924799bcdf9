package com.obtato.pop.util;

/**
 * Represent the result of a function that can return null if anything goes wrong
 */
public class FunctionResult<T> {

    public final T data;
    public final Exception exception;

    public FunctionResult(T data, Exception exception) {
        this.data = data;
        this.exception = exception;
    }

    @Override
    public String toString() {
        // Multi-line text for logging.
        return getClass().getSimpleName() +
                "\n\tdata:" + data +
                "\n\texception:" + exception;
    }
}
