package com.obrolio.android.nfcservice;

/**
 * The read interval of the NFC service: run on its own thread, it marks the interval as passed once
 * the given milliseconds have gone by. Until it first runs, the interval counts as passed.
 */
public class ReadIntervalTimer implements Runnable {

    volatile boolean passed = true;
    private volatile long intervalMillis;
    private volatile long startedAt;

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    /** Milliseconds left of the running interval; 0 when it has passed. */
    public long getRemainingMillis() {
        if (passed) {
            return 0;
        }
        return Math.max(0, startedAt + intervalMillis - System.currentTimeMillis());
    }

    @Override
    public void run() {
        startedAt = System.currentTimeMillis();
        passed = false;
        try {
            Thread.sleep(intervalMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        passed = true;
    }
}
