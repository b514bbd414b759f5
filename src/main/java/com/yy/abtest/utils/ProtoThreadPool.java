/*
 * A process-wide holder of a scheduled executor that runs tasks immediately or after a delay in
 * seconds. The executor is created with three threads on first use, unless setExecutor supplied
 * one before that. setExecutor ignores null and replaces the current executor without shutting it
 * down.
 */
package com.yy.abtest.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ProtoThreadPool {
    private static ProtoThreadPool instance = null;
    private ScheduledExecutorService mThreadPool = null;

    private ProtoThreadPool() {
    }

    public static synchronized ProtoThreadPool getInstance() {
        if (instance == null) {
            instance = new ProtoThreadPool();
        }
        return instance;
    }

    private synchronized ScheduledExecutorService getExecutor() {
        if(mThreadPool == null){
            // Three threads; tasks may run concurrently.
            mThreadPool = Executors.newScheduledThreadPool(3);
        }
        return mThreadPool;
    }


    public void setExecutor(ScheduledExecutorService executorService){
        if(executorService != null){
            mThreadPool = executorService;
        }
    }

    public void addTask(Runnable r) {
        getExecutor().execute(r);
    }


    /**
     * The delay is in seconds: schedule(r, 5) runs r five seconds later, and the returned future
     * can be used to cancel it.
     */
    public ScheduledFuture schedule(Runnable r, long delaySecond) {
        return getExecutor().schedule(r, delaySecond, TimeUnit.SECONDS);
    }

}
