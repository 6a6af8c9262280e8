/*
 * Tracks one request's attempts and decides whether another attempt is allowed and how long to
 * wait before it. Callers call beforeRequest before each attempt and onException after a failure,
 * then canRetry and pauseBeforeRetry; requestCount and mLastException are the state these calls
 * share. The delay comes from the SDK BackoffStrategy. isRetryable classifies failures by DAX
 * error codes, status 503 and specific DynamoDB exception types.
 */
package com.amazon.dax.client.retry;

import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.AbortedException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.retry.v2.BackoffStrategy;
import com.amazonaws.retry.v2.RetryPolicyContext;
import com.amazonaws.services.dynamodbv2.model.InternalServerErrorException;
import com.amazonaws.services.dynamodbv2.model.LimitExceededException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;

/**
 * Simple base retry handler with max retries and a backoff strategy.
 */
public class BaseRetryHandler implements RetryHandler {
    private final int mMaxRetries;
    private final BackoffStrategy mBackoffStrategy;
    /**
     * Holds the latest failure; earlier failures survive only as suppressed exceptions attached to
     * it.
     */
    protected AmazonClientException mLastException;
    private int requestCount;

    public BaseRetryHandler(BackoffStrategy backoffStrategy, int maxRetries) {
        mBackoffStrategy = backoffStrategy;
        // Negative limits are clamped to zero, which allows the first attempt but no retries.
        mMaxRetries = Math.max(0, maxRetries);
    }

    @Override
    public void beforeRequest() {
        ++requestCount;
    }

    @Override
    public void onException(AmazonClientException e) {
        // The previous failure's cause is preferred when present, so a wrapped DaxServiceException
        // is recorded directly rather than its wrapper.
        if (mLastException != null) {
            if (mLastException.getCause() != null)
                e.addSuppressed(mLastException.getCause());
            else
                e.addSuppressed(mLastException);
        }
        mLastException = e;
    }

    @Override
    public AmazonClientException lastException() {
        return mLastException;
    }

    @Override
    public boolean canRetry() {
        // requestCount - 1 is the number of retries already made: with mMaxRetries 3, after the
        // fourth attempt the check is 3 < 3, which is false, so at most four attempts run.
        return (requestCount - 1) < mMaxRetries && (isRetryable(mLastException));
    }

    @Override
    public void pauseBeforeRetry() {
        // The last failure is converted to a service exception for the policy context, and
        // retriesAttempted uses the same count as canRetry.
        RetryPolicyContext retryPolicyContext = RetryPolicyContext.builder()
                .exception(RetryUtils.toAse(mLastException))
                .retriesAttempted(requestCount-1).build();
        long delayMs = mBackoffStrategy.computeDelayBeforeNextRetry(retryPolicyContext);
        // A zero delay skips the sleep entirely, so no interrupt handling takes place.
        if (delayMs == 0)
            return;
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before aborting, so callers further up the stack
            // still see the thread as interrupted.
            Thread.currentThread().interrupt();
            throw new AbortedException(e);
        }
    }

    protected boolean isRetryable(AmazonClientException ace) {
        // A DaxServiceException found directly or as the immediate cause is judged by its own
        // fields: the throttling code, status 503 or its retryable flag.
        if (ace instanceof DaxServiceException
                || (ace.getCause() != null && ace.getCause() instanceof DaxServiceException)) {
            DaxServiceException dse = ace instanceof DaxServiceException ? (DaxServiceException)ace
                    : (DaxServiceException)ace.getCause();
            return DynamoNumerals.ErrorCodes.THROTTLING_ERROR.mErrorCode.equals(dse.getErrorCode())
                    || dse.getStatusCode() == 503 || dse.isRetryable();
        }
        else if (ace instanceof AmazonServiceException) {
            AmazonServiceException ase = (AmazonServiceException)ace;
            // Other service exceptions are retried for server-error, limit and throughput types,
            // for the throttling error code and for status 503.
            return (ace instanceof InternalServerErrorException
                    || ace instanceof LimitExceededException
                    || ace instanceof ProvisionedThroughputExceededException
                    || DynamoNumerals.ErrorCodes.THROTTLING_ERROR.mErrorCode.equals(ase.getErrorCode())
                    || ase.getStatusCode() == 503);
        }
        else {
            // Client-side failures fall back to the SDK's own retryable flag.
            return ace.isRetryable();
        }
    }
}
