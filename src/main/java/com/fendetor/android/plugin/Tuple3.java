/*
 * Holds three values, fixed at construction, which callers read back by position through get_1 to
 * get_3; the tests receive hasSufficientFunds answers in this form.
 */
package com.fendetor.android.plugin;

/**
 * Immutable triple of values.
 */
public class Tuple3<A, B, C> {

    private final A _1;
    private final B _2;
    private final C _3;

    public Tuple3(A _1, B _2, C _3) {
        this._1 = _1;
        this._2 = _2;
        this._3 = _3;
    }

    public A get_1() {
        return _1;
    }

    public B get_2() {
        return _2;
    }

    public C get_3() {
        return _3;
    }
}
