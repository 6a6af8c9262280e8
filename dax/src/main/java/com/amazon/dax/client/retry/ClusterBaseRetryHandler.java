/*
 * Wraps a RetryHandler with cluster awareness. Attempt counting, exception tracking and the retry
 * decision pass to the wrapped handler unchanged, while the wait before a retry may instead block
 * until the Cluster recovers. Subclasses supply the wrapped handler and can widen the recovery
 * decision. The leader session id set by callers is stored and handed to Cluster.waitForRecovery
 * together with the configured duration and unit.
 */
package com.amazon.dax.client.retry;

import com.amazon.dax.client.cluster.Cluster;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazon.dax.client.exceptions.NoClusterEndpointsAvailableException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ClusterBaseRetryHandler implements ClusterRetryHandler {
    private static final Log LOG = LogFactory.getLog(ClusterBaseRetryHandler.class);
    /**
     * Not final and set after construction; it stays 0 until setLeaderSessionId is called.
     */
    private long mLeaderSessionId;
    private final Cluster mCluster;
    private final long mRecoveryDuration;
    private final TimeUnit mRecoveryDurationUnit;
    private final RetryHandler mRetryHandler;

    public ClusterBaseRetryHandler(Cluster cluster, long recoveryDuration, TimeUnit recoveryDurationUnit,
                                   RetryHandler retryHandler) {
        mCluster = cluster;
        mRecoveryDuration = recoveryDuration;
        mRecoveryDurationUnit = recoveryDurationUnit;
        mRetryHandler = retryHandler;
    }

    @Override
    public void setLeaderSessionId(long sessionId) {
        mLeaderSessionId = sessionId;
    }

    @Override
    public AmazonClientException toAce(Exception lastException) {
        // Non-client exceptions are wrapped with their message. A null input means no endpoint was
        // reached at all, and is reported as NoClusterEndpointsAvailableException.
        if (lastException instanceof AmazonClientException)
            return (AmazonClientException)lastException;
        else if (lastException != null)
            return new AmazonClientException("Unable to call cluster endpoint: " + lastException.getMessage(), lastException);
        else
            return new NoClusterEndpointsAvailableException();
    }

    @Override
    public void beforeRequest() {
        mRetryHandler.beforeRequest();
    }

    @Override
    public void onException(AmazonClientException ex) {
        mRetryHandler.onException(ex);
    }

    @Override
    public AmazonClientException lastException() {
        return mRetryHandler.lastException();
    }

    @Override
    public boolean canRetry() {
        return mRetryHandler.canRetry();
    }

    @Override
    public void pauseBeforeRetry() {
        // Logging happens once per retry, before either kind of wait.
        logLastException();
        if (shouldWaitForClusterRecoveryBeforeRetrying()) {
            // Waiting for recovery replaces the backoff delay rather than adding to it.
            mCluster.waitForRecovery(mLeaderSessionId, mRecoveryDuration, mRecoveryDurationUnit);
        } else {
            mRetryHandler.pauseBeforeRetry();
        }
    }

    // Throughput-exceeded exceptions are not logged
    private void logLastException() {
        AmazonClientException lastException = lastException();
        if (!(lastException instanceof ProvisionedThroughputExceededException ))
            LOG.info("Retrying request after exception: " + (lastException != null ? lastException.getMessage() : "no routes"));
    }

    /**
     * Placeholder for read/write specific code
     * @return true if waiting for cluster recovery or false otherwise
     */
    protected boolean shouldWaitForClusterRecoveryBeforeRetrying() {
        AmazonClientException lastException = lastException();
        // No recorded exception is treated as needing recovery, matching the case where no
        // endpoint produced a failure.
        if (lastException == null)
            return true;
        // A DaxServiceException at top level or as the cause decides for itself; otherwise only a
        // missing-endpoints failure triggers recovery.
        if (lastException instanceof DaxServiceException
                || (lastException.getCause() != null && lastException.getCause() instanceof DaxServiceException)) {
            DaxServiceException dse = lastException instanceof DaxServiceException ? (DaxServiceException)lastException
                    : (DaxServiceException)lastException.getCause();
            return dse.waitForClusterRecoveryBeforeRetry();
        }
        return (lastException instanceof NoClusterEndpointsAvailableException);
    }
}
