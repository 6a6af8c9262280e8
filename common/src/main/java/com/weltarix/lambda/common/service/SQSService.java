/*
 * Sends, reads, deletes, purges and counts SQS messages for queues identified by name. Each
 * operation first resolves the name to a queue URL with getQueueUrl, so every call makes one extra
 * request before its real one. One lazily created instance is registered with HandleCacher, and
 * one static client serves all calls. Only the null checks throw InternalServiceException. Errors
 * from the SQS client itself are not caught here and reach the caller as the SDK's unchecked
 * exceptions.
 */
package com.weltarix.lambda.common.service;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.PurgeQueueRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQSService {

	private static final Logger logger = LogManager.getLogger(SQSService.class);

	/**
	 * Created at class load from the SDK's default region and credential settings and shared by
	 * every method.
	 */
	private static final AmazonSQS sqs = AmazonSQSClientBuilder.defaultClient();

	private static SQSService single_instance = null;

	private static final String region = System.getenv("AWS_REGION");

	private SQSService() {
		HandleCacher.getInstance().addHandle(this);
	}

	/**
	 * The first call constructs the instance, which registers itself with HandleCacher. Later
	 * calls return that same instance.
	 */
	public static SQSService getInstance() {
		if (single_instance == null) {
			single_instance = new SQSService();
		}
		return single_instance;
	}

	/**
	 * Passes a null delay, so the request carries no delay and the queue's own delay setting
	 * applies.
	 */
	public void sendSQSMessage(String queueName, String body) throws InternalServiceException {

		sendSQSMessage(queueName, body, null);
	}

	public void sendSQSMessage(String queueName, String body, Integer delaySeconds) throws InternalServiceException {

		// Both null checks run before any network call, so a missing name or body fails without
		// contacting SQS.
		if (queueName == null)
			throw new InternalServiceException("queueName is null");

		if (body == null)
			throw new InternalServiceException("body/message is null");

		logger.debug("queueName name is {}", queueName);
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		logger.debug("queueUrl name is {}", queueUrl);

		SendMessageRequest send_msg_request = new SendMessageRequest().withQueueUrl(queueUrl).withMessageBody(body);

		// Only a positive delay is set on the request. For example, 30 hides the message for 30
		// seconds, while null, 0 or a negative value leaves the field unset.
		if (delaySeconds != null && delaySeconds > 0) {
			send_msg_request.setDelaySeconds(delaySeconds);
		}

		sqs.sendMessage(send_msg_request);
		logger.debug("message sent.");
	}

	/**
	 * Used for FIFO queues. The group id and deduplication id are each set only when non-null, and
	 * are otherwise left off the request.
	 */
	public void sendFIFOSQSMessage(String queueName, String body, String groupId, String messageDeDupId)
			throws InternalServiceException {

		if (queueName == null)
			throw new InternalServiceException("queueName is null");

		if (body == null)
			throw new InternalServiceException("body/message is null");

		logger.debug("queueName name is {}", queueName);
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		logger.debug("queueUrl name is {}", queueUrl);

		SendMessageRequest send_msg_request = new SendMessageRequest().withQueueUrl(queueUrl).withMessageBody(body);

		if (groupId != null) {
			send_msg_request.setMessageGroupId(groupId);
		}

		if (messageDeDupId != null) {
			send_msg_request.setMessageDeduplicationId(messageDeDupId);
		}

		sqs.sendMessage(send_msg_request);
		logger.debug("message sent.");
	}

	/**
	 * Removes every message in the queue, including ones currently received but not yet deleted.
	 */
	public void purgeAllMessages(String queueName) throws InternalServiceException {

		if (queueName == null)
			throw new InternalServiceException("queueName is null");

		logger.debug("queueName name is {}", queueName);
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		logger.debug("queueUrl name is {}", queueUrl);

		PurgeQueueRequest purge_msg_request = new PurgeQueueRequest().withQueueUrl(queueUrl);

		sqs.purgeQueue(purge_msg_request);

		logger.debug(queueName + " messages perged.");

	}

	/**
	 * Makes one DeleteMessage call per message, using the receipt handle from when it was
	 * received, so the list should come from readMessages. An empty list makes only the URL
	 * lookup, and each body is logged at info level before deletion.
	 */
	public void deleteMessages(String queueName, List<Message> messages) throws InternalServiceException {
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		for (Message message : messages) {
			logger.info("Deleting message:" + message.getBody());
			DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest().withQueueUrl(queueUrl)
					.withReceiptHandle(message.getReceiptHandle());
			sqs.deleteMessage(deleteMessageRequest);

		}
	}

	/**
	 * Sums two approximate counts taken by separate requests, so the total is not a single
	 * snapshot. For example, 5 visible plus 2 in flight returns 7.
	 */
	public Integer getTotalNumberOfMessages(String queueName) throws InternalServiceException {
		Integer available = getNumberOfMessages(queueName);
		Integer inFlight = getNumberOfMessagesInFlight(queueName);
		return available + inFlight;
	}

	public Integer getNumberOfMessages(String queueName) throws InternalServiceException {
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		// Counts messages available for retrieval. SQS returns the value as a string, so it is
		// parsed below.
		String attr = "ApproximateNumberOfMessages";
		Map<String, String> attributes = sqs
				.getQueueAttributes(new GetQueueAttributesRequest(queueUrl).withAttributeNames(new String[] { attr }))
				.getAttributes();
		return Integer.parseInt(attributes.get(attr));
	}

	public Integer getNumberOfMessagesInFlight(String queueName) throws InternalServiceException {
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		// Counts messages that were received but are not yet deleted and whose visibility timeout
		// has not expired.
		String attr = "ApproximateNumberOfMessagesNotVisible";
		Map<String, String> attributes = sqs
				.getQueueAttributes(new GetQueueAttributesRequest(queueUrl).withAttributeNames(new String[] { attr }))
				.getAttributes();
		return Integer.parseInt(attributes.get(attr));
	}

	/**
	 * SQS returns at most numberOfMessages messages, and possibly fewer or none. The "All"
	 * attribute name requests every system attribute on each message.
	 */
	public List<Message> readMessages(String queueName, Integer numberOfMessages) {
		String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();
		ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest()
				.withMaxNumberOfMessages(numberOfMessages).withAttributeNames("All").withQueueUrl(queueUrl);
		ReceiveMessageResult receiveMessageResult = sqs.receiveMessage(receiveMessageRequest);
		return receiveMessageResult.getMessages();
	}

}
