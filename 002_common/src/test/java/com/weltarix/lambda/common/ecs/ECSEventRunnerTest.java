package com.weltarix.lambda.common.ecs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.weltarix.lambda.common.Tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ECSEventRunnerTest {

	@Test
	void runningServiceRunsTheControllerOnce() throws Exception {
		Tables.create("ECS_CONFIG", "serviceid", null);
		new DynamoDB(Tables.client).getTable("ECS_CONFIG").putItem(new Item().withString("serviceid", "test-service")
				.withInt("status", 1).withInt("poll_time", 10).withString("parameters", "{\"file\":\"daily.csv\"}"));
		List<ECSConfig> runs = new ArrayList<>();
		ECSEventRunner.setController(new ECSController() {
			@Override
			public void execute(ECSConfig config) {
				runs.add(config);
			}
		});
		ECSEventRunner.main(new String[0]);
		assertEquals(1, runs.size());
		assertEquals(Map.of("file", "daily.csv"), runs.get(0).getParameters());
	}
}
