/*
 * Builds executors backed by a fixed-size ThreadPoolExecutor.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class zas implements zaq {
    public zas(zar owner) {
    }

    @Override // com.google.android.gms.internal.base.zaq
    public final ExecutorService zab(int poolSize, int priority) {
        return zac(4, Executors.defaultThreadFactory(), 2);
    }

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait instead of
     * being rejected. Idle threads, core ones included, end after 60 seconds. The wrapper hides
     * the ThreadPoolExecutor, so callers cannot reconfigure it.
     */
    public final ExecutorService zac(int poolSize, ThreadFactory threadFactory, int priority) {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(poolSize, poolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(threadPoolExecutor);
    }
}
