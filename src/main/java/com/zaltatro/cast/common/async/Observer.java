/*
 * Receives each value through call() and each failure, such as a timeout, through exception().
 */
package com.zaltatro.cast.common.async;

public interface Observer<T> {
    void call(T value);

    void exception(Exception e);
}
