package com.fenrovia.engine;

/**
 * A thread that sleeps on its own monitor until its subclass has work, runs one step, and loops
 * until it is interrupted. Subclasses wake it with {@code synchronized (this) { notify(); }}.
 */
public abstract class BackgroundWorker extends Thread {

    public enum ThreadPriority {
        BELOW_NORMAL(Thread.NORM_PRIORITY - 1), NORMAL(Thread.NORM_PRIORITY), ABOVE_NORMAL(Thread.NORM_PRIORITY + 1);

        final int priority;

        ThreadPriority(int priority) {
            this.priority = priority;
        }
    }

    protected abstract void runStep() throws InterruptedException;

    protected abstract String getThreadName();

    protected abstract ThreadPriority getThreadPriority();

    protected abstract boolean hasPendingWork();

    /** Called once when the loop ends. */
    protected void release() {
    }

    @Override
    public final void run() {
        setName(getThreadName());
        setPriority(getThreadPriority().priority);
        try {
            while (!isInterrupted()) {
                synchronized (this) {
                    while (!isInterrupted() && !hasPendingWork())
                        wait();
                }
                runStep();
            }
        } catch (InterruptedException e) {
            // interrupted while waiting: the worker stops
        } finally {
            release();
        }
    }
}
