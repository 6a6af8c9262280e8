package com.amazon.dax.client.retry;

import com.amazon.dax.client.utils.Utils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.retry.v2.BackoffStrategy;
import com.amazonaws.services.dynamodbv2.model.TransactionInProgressException;

/**
 * Overrides the isRetryable method of BaseRetryHandler to determine if the exception was thrown from
 * an ambiguous write failure or not.
 */
public class WriteRetryHandler extends BaseRetryHandler {

    public WriteRetryHandler(BackoffStrategy backoffStrategy, int maxRetries) {
        super(backoffStrategy, maxRetries);
    }

    @Override
    protected boolean isRetryable(AmazonClientException ace) {
        // A write that might have been applied is never retried, even if it would otherwise count
        // as retryable, so the order of these checks matters.
        if (Utils.isWriteFailureAmbiguous(ace))
            return false;

        // A transaction still in progress is retried, although the base rules would not treat it
        // as retryable.
        if (ace instanceof TransactionInProgressException)
            return true;

        return super.isRetryable(ace);
    }
}
