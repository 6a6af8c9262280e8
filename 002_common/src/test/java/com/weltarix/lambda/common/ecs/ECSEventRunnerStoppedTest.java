package com.weltarix.lambda.common.ecs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.weltarix.lambda.common.Tables;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Its own class, so that its JVM reads the config afresh (the runner reads it once per two minutes). */
class ECSEventRunnerStoppedTest {

	@Test
	void stoppedOrMissingServiceDoesNotRun() throws Exception {
		Tables.create("ECS_CONFIG", "serviceid", null);
		new DynamoDB(Tables.client).getTable("ECS_CONFIG").putItem(new Item().withString("serviceid", "test-service")
				.withInt("status", 0).withInt("poll_time", 10));
		List<ECSConfig> runs = new ArrayList<>();
		ECSEventRunner.setController(new ECSController() {
			@Override
			public void execute(ECSConfig config) {
				runs.add(config);
			}
		});
		ECSEventRunner.main(new String[0]);
		assertEquals(0, runs.size());

		assertEquals(0, ECSEventRunner.getDataQueueConfig("no-such-service").getStatus());
	}
}
