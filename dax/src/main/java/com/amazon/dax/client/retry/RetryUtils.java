/*
 * Maps an exception to an AmazonServiceException for the backoff policy context, or returns null
 * when no mapping applies.
 */
package com.amazon.dax.client.retry;

import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.LimitExceededException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;

public class RetryUtils {
    public static AmazonServiceException toAse(Exception e) {
        if(e instanceof DaxServiceException){
            return (DaxServiceException)e;
        }else if(e instanceof AmazonClientException && e.getCause() instanceof DaxServiceException){
            return (DaxServiceException)e.getCause();
        }else if (e instanceof LimitExceededException) {
            return new DaxServiceException(e.getMessage(), DynamoNumerals.ErrorCodes.LIMIT_EXCEEDED_ERROR.mErrorCode);
        }else if (e instanceof ProvisionedThroughputExceededException) {
            return new DaxServiceException(e.getMessage(), DynamoNumerals.ErrorCodes.PROVISIONED_THROUGHPUT_ERROR.mErrorCode);
        }else if (e instanceof AmazonServiceException) {
            return (AmazonServiceException)e;
        }
        // Plain client exceptions with no DAX cause end up here.
        return null;
    }
}
