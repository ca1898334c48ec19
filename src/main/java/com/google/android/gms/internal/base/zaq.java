/*
 * Supplies an ExecutorService for a requested pool size and priority.
 */
package com.google.android.gms.internal.base;

import java.util.concurrent.ExecutorService;

public interface zaq {
    ExecutorService zab(int poolSize, int priority);
}
