/*
 * Carries two named values of unrelated types. Each getter must be given the matching name, so
 * reading the wrong slot fails with an exception instead of returning the other value.
 */
package com.obtato.pop.util;

/**
 * Represent the result of functions that can return an existence of 2 unrelated values,
 * or one of the result is null
 */
public class Result2<S, T> {
    private String name1;
    private S value1;

    private String name2;
    private T value2;

    public Result2(String name1, S value1, String name2, T value2) {
        this.name1 = name1;
        this.value1 = value1;
        this.name2 = name2;
        this.value2 = value2;
    }

    /**
     * Throws IllegalArgumentException when name is null or differs from name1, so a value stored
     * under a null name1 can never be read back.
     */
    public S getFirst(String name) {
        if (name == null || !name.equals(name1)) {
            throw new IllegalArgumentException("Expect value1 with name:" + name1 + ", but got:" + name);
        }

        return this.value1;
    }

    public T getSecond(String name) {
        if (name == null || !name.equals(name2)) {
            throw new IllegalArgumentException("Expect value2 with name:" + name2 + ", but got:" + name);
        }

        return this.value2;
    }

    @Override
    public String toString() {
        return getClass().getName() +
                "\n\tname1:" + name1 +
                ",value1:" + value1 +
                "\n\tname2:" + name2 +
                ",value2:" + value2;
    }
}
