/*
 * Runs the long-lived ECS runner on a background thread with a controller that blocks on its first
 * call and throws on every later one. While the first call is held, the test checks the config the
 * runner read and that the health endpoint on port 8080 answers 200, even after clients reset
 * their connections. Releasing the latch lets the loop go on into failures. The runner then ends
 * once the error count passes the item's threshold, surfacing the controller's exception.
 */
package com.weltarix.lambda.common.ecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.weltarix.lambda.common.Tables;
import com.weltarix.lambda.common.exception.InternalServiceException;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ECSRunnerTest {

	@Test
	void loopRunsTheControllerAnswersHealthAndEndsPastTheErrorThreshold() throws Exception {
		Tables.create("ECS_CONFIG", "serviceid", null);
		new DynamoDB(Tables.client).getTable("ECS_CONFIG").putItem(new Item().withString("serviceid", "test-service")
				.withInt("status", 1).withInt("poll_time", 10).withInt("error_threshhold", 3)
				.withString("parameters", "{\"batch\":\"25\"}"));

		AtomicReference<ECSConfig> firstConfig = new AtomicReference<>();
		List<ECSConfig> configs = new CopyOnWriteArrayList<>();
		// configSeen tells the test the first call has arrived. healthChecked holds that call
		// until the health checks finish, so the runner is mid-loop while being probed.
		CountDownLatch configSeen = new CountDownLatch(1);
		CountDownLatch healthChecked = new CountDownLatch(1);
		AtomicInteger calls = new AtomicInteger();
		InternalServiceException failure = new InternalServiceException("queue unreachable");
		ECSRunner.setController(new ECSController() {
			@Override
			public void execute(ECSConfig config) throws InternalServiceException {
				configs.add(config);
				// Only the first call succeeds. Every later call throws the same exception
				// instance, which the final assertSame identifies.
				if (calls.incrementAndGet() == 1) {
					firstConfig.set(config);
					configSeen.countDown();
					try {
						// The wait is bounded, so a failing test cannot hold the runner
						// indefinitely.
						healthChecked.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return;
				}
				throw failure;
			}
		});

		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> {
			try {
				ECSRunner.main(new String[0]);
			} catch (Exception e) {
				// Wraps the checked exception so it can leave the lambda. The future then fails
				// with an ExecutionException whose cause is this RuntimeException, whose own cause
				// is what main threw.
				throw new RuntimeException(e);
			}
		});
		try {
			configSeen.await(30, TimeUnit.SECONDS);
			assertEquals("test-service", firstConfig.get().getServiceId());
			assertEquals(Map.of("batch", "25"), firstConfig.get().getParameters());
			assertEquals(10, firstConfig.get().getPollTime());
			assertEquals(200, healthStatus());
			// clients that reset their connections before the reply leave the listener running
			List<Socket> dropped = new ArrayList<>();
			for (int i = 0; i < 20; i++) {
				// Twenty connections are opened and then closed with linger zero, which sends a
				// TCP reset instead of an orderly close.
				dropped.add(new Socket("127.0.0.1", 8080));
			}
			for (Socket socket : dropped) {
				socket.setSoLinger(true, 0);
				socket.close();
			}
			assertEquals(200, healthStatus());
		} finally {
			// Released in finally, so the runner is not left blocked when an assertion above
			// fails.
			healthChecked.countDown();
		}

		ExecutionException ended = assertThrows(ExecutionException.class, () -> run.get(30, TimeUnit.SECONDS));
		// The first cause is the wrapper from the lambda, and its cause is the controller's own
		// exception.
		assertSame(failure, ended.getCause().getCause());
		// one good call, then failures until the count passes the item's threshold of 3
		assertEquals(5, calls.get());
		// All five calls received the same config object, so the runner reused the config it read
		// at the start.
		assertTrue(configs.stream().allMatch(c -> c == firstConfig.get() && c.getErrorThreshhold() == 3));
	}

	/**
	 * Tries up to 50 times, 100 ms apart (about 5 s), because the listener may not be up yet. A
	 * result of -1 means it never answered.
	 */
	private static int healthStatus() throws InterruptedException {
		HttpClient client = HttpClient.newHttpClient();
		for (int i = 0; i < 50; i++) {
			try {
				return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080/health")).build(),
						HttpResponse.BodyHandlers.discarding()).statusCode();
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		return -1;
	}
}
