/*
 * Singleton holding two single-thread executors: network tasks run one at a time in submission
 * order, disk tasks likewise, and neither queue blocks the other.
 */
package com.evtetro.sdk.tracking.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the tracking server connection and one for the database.
 */
public final class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();
    private final ExecutorService networkIO = Executors.newSingleThreadExecutor(AppExecutors::daemon);
    private final ExecutorService diskIO = Executors.newSingleThreadExecutor(AppExecutors::daemon);

    private AppExecutors() {
    }

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor diskIO() {
        return diskIO;
    }

    /**
     * Daemon threads do not keep the process's JVM alive on their own; each executor makes its one
     * thread on first use.
     */
    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
