/*
 * Checks that with DAX pointed at a closed local port, a DynamoDbService read fails with an
 * AmazonClientException. Its message starts with the cluster endpoint prefix and its cause is an
 * IOException. The 60-second preemptive timeout bounds the client's retries, so a hang fails the
 * test instead of stalling the run.
 */
package com.weltarix.lambda.common.connection;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.AmazonClientException;
import com.weltarix.lambda.common.service.DynamoDbService;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in its own surefire execution, with USEDAX=true and DAXENDPOINT at a local port nothing listens on. */
@Tag("dax-closed-endpoint")
class DaxClosedEndpointTest {

	@Test
	void readThroughTheDaxClientFailsWithTheRetryHandlersException() {
		AmazonClientException e = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(
				AmazonClientException.class, () -> DynamoDbService.getInstance().getItem("Stores", "id", "s1")));
		assertTrue(e.getMessage().startsWith("Unable to call cluster endpoint: "));
		assertInstanceOf(IOException.class, e.getCause());
	}
}
