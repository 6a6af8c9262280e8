package com.weltarix.lambda.common.ecs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.services.dynamodbv2.document.Item;

import org.junit.jupiter.api.Test;

/** Its own class, so that its JVM reads the config afresh (the runner reads it once per two minutes). */
class ECSEventRunnerStoppedTest {

	@Test
	void stoppedOrMissingServiceDoesNotRun() throws Exception {
		// Status 0 means the controller is never run.
		assertEquals(0, ECSEventRunnerTest.runTaskWith(new Item().withString("serviceid", "test-service")
				.withInt("status", 0).withInt("poll_time", 10)).size());

		// A service id with no config item reads as status 0.
		assertEquals(0, ECSEventRunner.getDataQueueConfig("no-such-service").getStatus());
	}
}
