// Stand-in for the outside com.syrolix.appbase library: one scheduler shared by the app,
// stopped (running tasks interrupted) when the web app stops.
package com.syrolix.appbase.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimerManager {
    private static final TimerManager INSTANCE = new TimerManager();

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public static TimerManager get() {
        return INSTANCE;
    }

    public void schedule(Runnable task, long delay, TimeUnit unit) {
        scheduler.schedule(task, delay, unit);
    }

    void stop() {
        scheduler.shutdownNow();
    }
}
