// Stand-in for the outside utility library's Pair, which no registry serves: only the members CSL calls.
package com.telrinia.utils;

/**
 * A mutable pair of values.
 */
public class Pair<A, B> {
    private A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setSecond(B second) {
        this.second = second;
    }
}
