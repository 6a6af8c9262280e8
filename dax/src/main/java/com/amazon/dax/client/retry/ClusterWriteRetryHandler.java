/*
 * Cluster retry handler for writes, wrapping a WriteRetryHandler and adding two write-specific
 * rules to the base behaviour.
 */
package com.amazon.dax.client.retry;

import com.amazon.dax.client.cluster.Cluster;
import com.amazon.dax.client.exceptions.AmbiguousWriteFailureException;
import com.amazon.dax.client.utils.Utils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.retry.v2.BackoffStrategy;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

public class ClusterWriteRetryHandler extends ClusterBaseRetryHandler {
	public ClusterWriteRetryHandler(BackoffStrategy backoffStrategy, int maxRetries, Cluster cluster,
                                    long recoveryDuration, TimeUnit recoveryDurationUnit) {
        super(cluster, recoveryDuration, recoveryDurationUnit, new WriteRetryHandler(backoffStrategy, maxRetries));
	}

    @Override
    protected boolean shouldWaitForClusterRecoveryBeforeRetrying() {
        // Besides the base cases, a last failure caused directly by ConnectException also waits
        // for cluster recovery; the base returns false only when a last exception exists, so
        // getCause has a receiver.
        if (super.shouldWaitForClusterRecoveryBeforeRetrying())
            return true;
        return lastException().getCause() instanceof ConnectException;
    }

    @Override
    public AmazonClientException toAce(Exception lastException) {
        // An ambiguous write failure is reported as AmbiguousWriteFailureException instead of
        // going through the generic conversion.
        if (Utils.isWriteFailureAmbiguous(lastException))
            return new AmbiguousWriteFailureException(lastException);
        else
            return super.toAce(lastException);
    }
}
