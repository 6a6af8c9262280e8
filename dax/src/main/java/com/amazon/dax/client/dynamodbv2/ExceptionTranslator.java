/*
 * Converts a DaxServiceException into the matching AWS SDK DynamoDB exception by reading its
 * numeric code sequence, so callers can catch the same exception types the SDK would raise.
 * translateException walks the sequence by position: codes[1] picks a branch, then codes[3] and
 * codes[4], or codes[2], pick the concrete type. Any sequence the switches do not match comes back
 * as the original DaxServiceException. createValidationException builds a validation-coded
 * DaxServiceException and is also the result for one code in the first branch.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.IdempotentParameterMismatchException;
import com.amazonaws.services.dynamodbv2.model.InternalServerErrorException;
import com.amazonaws.services.dynamodbv2.model.ItemCollectionSizeLimitExceededException;
import com.amazonaws.services.dynamodbv2.model.LimitExceededException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.TransactionCanceledException;
import com.amazonaws.services.dynamodbv2.model.TransactionConflictException;
import com.amazonaws.services.dynamodbv2.model.TransactionInProgressException;

public class ExceptionTranslator {
    public static AmazonClientException translateException(DaxServiceException dse) {
        // Check for error code. Convert to the SDK equivalents for common codes
        int[] codes = dse.getCodeSeq();
        // Fewer than two codes leave nothing to branch on, so the input is returned unchanged;
        // this also covers an empty sequence.
        if (codes.length < 2)
            return dse;
        switch (codes[1]) {
        case 37:
            // This branch reads codes[3], so sequences of length three or less are returned
            // unchanged; codes[2] is not consulted here.
            if (codes.length <= 3)
                return dse;
            switch (codes[3]) {
            case 39:
                // codes[4] is optional: with exactly four codes, or with a fifth code absent from
                // the switch, ase stays null and the generic fallback below applies.
                AmazonServiceException ase = null;
                if (codes.length > 4) {
                    switch (codes[4]) {
                    case 40:
                        ase = new ProvisionedThroughputExceededException(dse.getServiceErrorMessage());
                        break;
                    case 41:
                        ase = new ResourceNotFoundException(dse.getServiceErrorMessage());
                        break;
                    case 43:
                        ase = new ConditionalCheckFailedException(dse.getServiceErrorMessage());
                        break;
                    case 45:
                        ase = new ResourceInUseException(dse.getServiceErrorMessage());
                        break;
                    case 47:
                        ase = new InternalServerErrorException(dse.getServiceErrorMessage());
                        break;
                    case 48:
                        ase = new ItemCollectionSizeLimitExceededException(dse.getServiceErrorMessage());
                        break;
                    // Both codes map to the generic DynamoDB exception, but built from the service
                    // message rather than the fallback's message.
                    case 46:
                    case 50:
                        ase = new AmazonDynamoDBException(dse.getServiceErrorMessage());
                        break;
                    case 49:
                        ase = new LimitExceededException(dse.getServiceErrorMessage());
                        break;
                    case 57:
                        ase = new TransactionConflictException(dse.getServiceErrorMessage());
                        break;
                    case 58:
                        ase = new TransactionCanceledException(dse.getServiceErrorMessage());
                        break;
                    case 59:
                        ase = new TransactionInProgressException(dse.getServiceErrorMessage());
                        break;
                    case 60:
                        ase = new IdempotentParameterMismatchException(dse.getServiceErrorMessage());
                        break;
                    }
                }
                // The fallback takes dse.getMessage() instead of getServiceErrorMessage(); a
                // sequence such as {0, 37, 0, 39} lands here.
                if (ase == null)
                    ase = new AmazonDynamoDBException(dse.getMessage());
                // Request id, status code and error code are copied onto every exception built in
                // this branch, so {0, 37, 0, 39, 41} yields a ResourceNotFoundException carrying
                // dse's request metadata.
                ase.setRequestId(dse.getRequestId());
                ase.setStatusCode(dse.getStatusCode());
                ase.setErrorCode(dse.getErrorCode());
                return ase;
            case 44:
                return createValidationException(NOT_IMPLEMENTED);
            }
            // Any other codes[3] falls out of the inner switch, and the original exception is
            // returned.
            break;
        case 23:
            if (codes.length <= 2)
                return dse;
            // This branch reads codes[2]; its two results are built from the service message
            // alone, without copying the request id, status or error code.
            switch (codes[2]) {
            case 24:
                return new ResourceNotFoundException(dse.getServiceErrorMessage());
            case 35:
                return new ResourceInUseException(dse.getServiceErrorMessage());
            }
            break;
        }
        return dse;

    }

    /**
     * Passes the text and the validation error code from DynamoNumerals to the DaxServiceException
     * constructor, returned typed as AmazonServiceException.
     */
    public static AmazonServiceException createValidationException(String errorMessage) {
        return new DaxServiceException(errorMessage, DynamoNumerals.ErrorCodes.VALIDATION_ERROR.mErrorCode);
    }

    /**
     * Used as the message text of the validation exception that translateException returns for one
     * code.
     */
    public static final String NOT_IMPLEMENTED = "NotImplementedException";
}
