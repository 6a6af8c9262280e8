/*
 * Cluster retry handler for reads: it wraps a ReadRetryHandler built from the given backoff and
 * retry limit, and keeps the base class's recovery rule unchanged.
 */
package com.amazon.dax.client.retry;

import com.amazon.dax.client.cluster.Cluster;
import com.amazonaws.retry.v2.BackoffStrategy;

import java.util.concurrent.TimeUnit;

public class ClusterReadRetryHandler extends ClusterBaseRetryHandler {
    public ClusterReadRetryHandler(BackoffStrategy backoffStrategy, int maxRetries, Cluster cluster,
                                   long recoveryDuration, TimeUnit recoveryDurationUnit) {
        super(cluster, recoveryDuration, recoveryDurationUnit, new ReadRetryHandler(backoffStrategy, maxRetries));
    }
}
