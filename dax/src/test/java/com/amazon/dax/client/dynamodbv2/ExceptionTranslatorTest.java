/*
 * Checks how ExceptionTranslator.translateException turns a DaxServiceException into an SDK
 * exception by its code sequence, and how PathElement builds nested map and list attribute values.
 * After codes 4, 37, 38, 39, a last code of 40 gives ProvisionedThroughputExceededException, 43
 * gives ConditionalCheckFailedException and 59 gives TransactionInProgressException. Any other
 * last code, or none, gives a plain AmazonDynamoDBException. Codes 1, 23 followed by 24 or 35 give
 * ResourceNotFoundException or ResourceInUseException.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.TransactionInProgressException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExceptionTranslatorTest {

	/**
	 * Every test exception shares the same request ID, error code and status 400, so the tests can
	 * check that these are carried over, and both trailing flags are false.
	 */
	private static DaxServiceException dax(int... codes) {
		return new DaxServiceException("service says no", "req-9", "ErrCode", 400, codes, false, false);
	}

	@Test
	void codeSequencesMapToSdkExceptions() {
		AmazonClientException pte = ExceptionTranslator.translateException(dax(4, 37, 38, 39, 40));
		assertInstanceOf(ProvisionedThroughputExceededException.class, pte);
		assertEquals("req-9", ((ProvisionedThroughputExceededException) pte).getRequestId());
		assertEquals(400, ((ProvisionedThroughputExceededException) pte).getStatusCode());
		assertEquals("ErrCode", ((ProvisionedThroughputExceededException) pte).getErrorCode());
		assertInstanceOf(ConditionalCheckFailedException.class, ExceptionTranslator.translateException(dax(4, 37, 38, 39, 43)));
		assertInstanceOf(TransactionInProgressException.class, ExceptionTranslator.translateException(dax(4, 37, 38, 39, 59)));
		AmazonClientException unknown = ExceptionTranslator.translateException(dax(4, 37, 38, 39, 99));
		assertEquals(AmazonDynamoDBException.class, unknown.getClass());
		assertEquals(AmazonDynamoDBException.class, ExceptionTranslator.translateException(dax(4, 37, 38, 39)).getClass());
		// The sequence 4, 37, 38, 44 stays a DaxServiceException, but with NOT_IMPLEMENTED as its
		// service message.
		assertEquals(ExceptionTranslator.NOT_IMPLEMENTED,
				((DaxServiceException) ExceptionTranslator.translateException(dax(4, 37, 38, 44))).getServiceErrorMessage());
		assertInstanceOf(ResourceNotFoundException.class, ExceptionTranslator.translateException(dax(1, 23, 24)));
		assertInstanceOf(ResourceInUseException.class, ExceptionTranslator.translateException(dax(1, 23, 35)));

		// Sequences that match no rule, such as 4, 37, 38 with nothing after, 4 alone, or 1, 23,
		// 99, come back as the very same instance.
		DaxServiceException tooShort = dax(4, 37, 38);
		assertSame(tooShort, ExceptionTranslator.translateException(tooShort));
		DaxServiceException single = dax(4);
		assertSame(single, ExceptionTranslator.translateException(single));
		DaxServiceException other = dax(1, 23, 99);
		assertSame(other, ExceptionTranslator.translateException(other));
	}

	@Test
	void pathElementsAppendToMapsAndLists() {
		AttributeValue v1 = new AttributeValue("one");
		AttributeValue v2 = new AttributeValue("two");
		// Appending a name element to null creates a new map value. Appending to an existing map
		// adds the entry to it and returns the same object.
		AttributeValue map = PathElement.from("colour").append(null, v1);
		assertEquals(Map.of("colour", v1), map.getM());
		assertSame(map, PathElement.from("size").append(map, v2));
		assertEquals(2, map.getM().size());

		// For index elements the index does not pick the position: index 3 on null gives the
		// one-element list [v1], and index 0 still adds v2 after v1.
		AttributeValue list = PathElement.from(3).append(null, v1);
		assertEquals(List.of(v1), list.getL());
		PathElement.from(0).append(list, v2);
		assertEquals(List.of(v1, v2), list.getL());

		// Name elements sort before index elements, whatever the name or index.
		assertEquals(-1, PathElement.from("a").compareTo(PathElement.from(0)));
		assertEquals(1, PathElement.from(0).compareTo(PathElement.from("a")));
		assertEquals(PathElement.from(2), PathElement.from(2));
		// A negative index and a null name are refused.
		assertThrows(IllegalArgumentException.class, () -> PathElement.from(-1));
		assertThrows(IllegalArgumentException.class, () -> PathElement.from((String) null));
	}
}
