/*
 * Single-method callback that receives one result of type T.
 */
package com.prilaren.indie.util;

public interface Callback2<T> {
    void result(T result);
}
