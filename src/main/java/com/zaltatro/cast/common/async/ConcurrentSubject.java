/*
 * Fans values out to observers kept in copy-on-write lists, so adding, removing and notifying need
 * no lock. setTimeout() returns a view that wraps observers in TimedObserver, puts them in the
 * same list and schedules a timeout on the subject's timer thread. A value and a timeout meet only
 * through the wrapper's notified flag and its removal from the list. dispose(), clearObservers()
 * and destroy() each undo more than the one before.
 */
package com.zaltatro.cast.common.async;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A subject whose observers may be added, notified and cleared from any thread. Timeouts run on
 * one background thread of its own, which destroy() ends.
 */
public class ConcurrentSubject<T> implements Subject<T> {

    /**
     * Plain and timed observers share this list, so notifyObserver reaches both.
     */
    private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
    /**
     * Holds the futures of timeouts not yet run or cancelled; a timeout removes its own future
     * when it runs.
     */
    private final List<ScheduledFuture<?>> pending = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cast-subject-timer");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void addObserver(Observer<T> observer) {
        observers.add(observer);
    }

    /**
     * Calls every observer with value, in the order they were added, on the calling thread. A
     * timed observer that gets a value gets no timeout.
     */
    public void notifyObserver(T value) {
        // Walks a snapshot, so observers added or removed meanwhile are missed or still called in
        // this pass. An exception from an observer ends the loop, and later observers miss the
        // value.
        for (Observer<T> observer : observers) {
            observer.call(value);
        }
    }

    /**
     * Returns a subject whose observers are also observers of this one and, unless a value is
     * notified first, get a TimeoutException after the given time and are removed. dispose() and
     * clearObservers() cancel the timeout.
     */
    public Subject<T> setTimeout(final long time, final TimeUnit unit) {
        return new Subject<T>() {
            @Override
            public void addObserver(final Observer<T> observer) {
                final TimedObserver timed = new TimedObserver(observer);
                observers.add(timed);
                // After destroy() the timer is shut down and schedule throws
                // RejectedExecutionException, so timed observers can be added only before it.
                timed.future = timer.schedule(timed, time, unit);
                pending.add(timed.future);
            }
        };
    }

    /**
     * Cancels every pending timeout, so none of them fires. Observers stay.
     */
    public void dispose() {
        for (ScheduledFuture<?> future : pending) {
            // Passing false lets a timeout that is already running finish.
            future.cancel(false);
        }
        pending.clear();
    }

    /**
     * Removes every observer and cancels their timeouts.
     */
    public void clearObservers() {
        dispose();
        // A timeout that escapes cancelling finds itself gone from the list in run() and stays
        // silent.
        observers.clear();
    }

    /**
     * Ends the subject: observers are dropped and the timeout thread stops.
     */
    public void destroy() {
        clearObservers();
        timer.shutdownNow();
    }

    /**
     * Forwards values to observer; its timeout fires only while no value has reached it.
     */
    private class TimedObserver implements Observer<T>, Runnable {
        private final Observer<T> observer;
        private volatile ScheduledFuture<?> future;
        /**
         * Volatile because call() sets it on the notifying thread and run() reads it on the timer
         * thread.
         */
        private volatile boolean notified;

        TimedObserver(Observer<T> observer) {
            this.observer = observer;
        }

        @Override
        public void call(T value) {
            notified = true;
            observer.call(value);
        }

        @Override
        public void exception(Exception e) {
            observer.exception(e);
        }

        @Override
        public void run() {
            pending.remove(future);
            // Through the short circuit, a notified wrapper is not removed and keeps getting later
            // values. For one not yet notified, the removal is the claim: if clearObservers()
            // already emptied the list, no exception is sent.
            if (notified || !observers.remove(this)) {
                return;
            }
            // Sent on the timer thread, not on the thread that added the observer.
            observer.exception(new TimeoutException());
        }
    }
}
