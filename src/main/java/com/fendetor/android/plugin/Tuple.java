/*
 * Holds two values, fixed at construction and never reassigned, which callers read back through
 * getLeft and getRight.
 */
package com.fendetor.android.plugin;

/**
 * Immutable pair of values.
 */
public class Tuple<L, R> {

    private final L left;
    private final R right;

    public Tuple(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
