/*
 * Drives SQSService against queues created with a plain AmazonSQS client: it sends plain, delayed
 * and FIFO messages, counts them by visibility, then reads, deletes and purges them. Read messages
 * move from the available count to the in-flight count until they are deleted.
 */
package com.weltarix.lambda.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;
import com.weltarix.lambda.common.exception.InternalServiceException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SQSServiceTest {

	private static final AmazonSQS sqs = AmazonSQSClientBuilder.defaultClient();
	private final SQSService service = SQSService.getInstance();

	@Test
	void sendReadCountDeleteAndPurge() throws Exception {
		// createQueue on an existing name leaves that queue in place, so the purge that follows
		// clears messages left by earlier runs.
		sqs.createQueue("orders");
		service.purgeAllMessages("orders");
		service.sendSQSMessage("orders", "one");
		service.sendSQSMessage("orders", "two");
		// The third argument is a delay in seconds, which keeps "later" hidden for 30 s.
		service.sendSQSMessage("orders", "later", 30);
		// the delayed message is counted neither as available nor as in flight
		assertEquals(2, service.getTotalNumberOfMessages("orders"));

		List<Message> read = service.readMessages("orders", 10);
		// Bodies are sorted before comparing because a standard queue does not promise delivery
		// order.
		assertEquals(List.of("one", "two"), read.stream().map(Message::getBody).sorted().collect(Collectors.toList()));
		assertEquals(0, service.getNumberOfMessages("orders"));
		assertEquals(2, service.getNumberOfMessagesInFlight("orders"));

		service.deleteMessages("orders", read);
		assertEquals(0, service.getTotalNumberOfMessages("orders"));
		service.purgeAllMessages("orders");
		// After the purge nothing visible is left, and "later" is still inside its delay, so no
		// message comes back.
		assertEquals(0, service.readMessages("orders", 10).size());
	}

	@Test
	void fifoSendKeepsGroupAndDeduplication() throws Exception {
		sqs.createQueue(new CreateQueueRequest("events.fifo").withAttributes(Map.of("FifoQueue", "true")));
		service.sendFIFOSQSMessage("events.fifo", "created", "order-1", "dedup-1");
		// The repeated deduplication id makes the queue drop this second send, so only one message
		// is read.
		service.sendFIFOSQSMessage("events.fifo", "created again", "order-1", "dedup-1");
		List<Message> read = service.readMessages("events.fifo", 10);
		assertEquals(1, read.size());
		assertEquals("order-1", read.get(0).getAttributes().get("MessageGroupId"));
		service.deleteMessages("events.fifo", read);
	}

	@Test
	void nullQueueOrBodyIsRefused() {
		assertThrows(InternalServiceException.class, () -> service.sendSQSMessage(null, "x"));
		assertThrows(InternalServiceException.class, () -> service.sendFIFOSQSMessage("orders", null, "g", "d"));
		assertThrows(InternalServiceException.class, () -> service.purgeAllMessages(null));
	}
}
