/*
 * Checks that SQSHandler passes each message body to the controller in order and reports partial
 * batch failures. When the controller throws InvalidRequestWarning on one message, the handler
 * stops there. That message and every one after it are returned by id as batch item failures,
 * which SQS treats as not processed.
 */
package com.weltarix.lambda.common.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.SQSBatchResponse;
import com.amazonaws.services.lambda.runtime.events.SQSEvent;
import com.weltarix.lambda.common.controller.SQSController;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SQSHandlerTest {

	static class RecordingController extends SQSController {
		final List<String> bodies = new ArrayList<>();
		/**
		 * When null, the controller never throws. Otherwise it throws this exception for the body
		 * bad.
		 */
		final InvalidRequestWarning failOn;

		RecordingController(InvalidRequestWarning failOn) {
			this.failOn = failOn;
		}

		@Override
		public Void processMessage(SQSEvent.SQSMessage msg, Context context) throws InvalidRequestWarning {
			bodies.add(msg.getBody());
			if (failOn != null && msg.getBody().equals("bad")) {
				throw failOn;
			}
			return null;
		}
	}

	static class Handler extends SQSHandler {
		Handler(SQSController c) {
			controller = c;
		}
	}

	private static SQSEvent event(String... bodies) {
		List<SQSEvent.SQSMessage> records = new ArrayList<>();
		// Message ids follow position: m0, m1, m2.
		for (int i = 0; i < bodies.length; i++) {
			SQSEvent.SQSMessage m = new SQSEvent.SQSMessage();
			m.setMessageId("m" + i);
			m.setBody(bodies[i]);
			records.add(m);
		}
		SQSEvent event = new SQSEvent();
		event.setRecords(records);
		return event;
	}

	@Test
	void messagesReachTheControllerInOrder() {
		RecordingController controller = new RecordingController(null);
		SQSBatchResponse response = new Handler(controller).handleRequest(event("first", "second"), mock(Context.class));
		assertEquals(List.of("first", "second"), controller.bodies);
		// An empty failure list marks the whole batch as processed.
		assertTrue(response.getBatchItemFailures().isEmpty());
	}

	@Test
	void aFailingMessageAndTheRestAreReturnedAsBatchItemFailures() {
		RecordingController controller = new RecordingController(new InvalidRequestWarning("cannot parse"));
		SQSBatchResponse response = new Handler(controller).handleRequest(event("first", "bad", "never"), mock(Context.class));
		// The third body is never seen, so processing stopped at the failure.
		assertEquals(List.of("first", "bad"), controller.bodies);
		// m1 is the failing message and m2 the unprocessed one after it.
		assertEquals(List.of("m1", "m2"),
				response.getBatchItemFailures().stream().map(SQSBatchResponse.BatchItemFailure::getItemIdentifier).toList());
	}
}
