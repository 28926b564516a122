/*
 * Holds four values, fixed at construction, which callers read back by position through get_1 to
 * get_4; the tests receive getLimitDetails answers this way, as remaining balance, limit amount,
 * reset Date and currency code.
 */
package com.fendetor.android.plugin;

/**
 * Immutable quadruple of values.
 */
public class Tuple4<A, B, C, D> {

    private final A _1;
    private final B _2;
    private final C _3;
    private final D _4;

    public Tuple4(A _1, B _2, C _3, D _4) {
        this._1 = _1;
        this._2 = _2;
        this._3 = _3;
        this._4 = _4;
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

    public D get_4() {
        return _4;
    }
}
