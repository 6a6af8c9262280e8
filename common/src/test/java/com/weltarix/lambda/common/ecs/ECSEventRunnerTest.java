/*
 * Checks that the one-shot ECS event runner reads a service's item from ECS_CONFIG. For an active
 * service it runs the controller once and passes the JSON parameters string as a map. runTaskWith
 * stores the item and installs a recording controller before calling main, so the runner sees
 * both.
 */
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

	/** Stores the config item, runs the task once and gives back the configs the controller was run with. */
	static List<ECSConfig> runTaskWith(Item config) throws Exception {
		Tables.create("ECS_CONFIG", "serviceid", null);
		new DynamoDB(Tables.client).getTable("ECS_CONFIG").putItem(config);
		List<ECSConfig> runs = new ArrayList<>();
		// The controller is static state on the runner, so it is set before main and stays in
		// place for later runs in this JVM.
		ECSEventRunner.setController(new ECSController() {
			@Override
			public void execute(ECSConfig c) {
				runs.add(c);
			}
		});
		ECSEventRunner.main(new String[0]);
		return runs;
	}

	@Test
	void runningServiceRunsTheControllerOnce() throws Exception {
		List<ECSConfig> runs = runTaskWith(new Item().withString("serviceid", "test-service").withInt("status", 1)
				.withInt("poll_time", 10).withString("parameters", "{\"file\":\"daily.csv\"}"));
		assertEquals(1, runs.size());
		// The parameters JSON string arrives parsed into a string map.
		assertEquals(Map.of("file", "daily.csv"), runs.get(0).getParameters());
	}
}
