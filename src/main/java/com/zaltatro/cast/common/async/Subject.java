/*
 * Anything an Observer can be added to, such as ConcurrentSubject and the view that its setTimeout
 * returns.
 */
package com.zaltatro.cast.common.async;

public interface Subject<T> {
    void addObserver(Observer<T> observer);
}
