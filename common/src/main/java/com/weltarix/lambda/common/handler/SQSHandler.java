/*
 * Base for Lambda handlers that take SQS batches and report partial failures. Each message goes to
 * the static controller, which a subclass sets. The returned SQSBatchResponse lists the message
 * IDs to be delivered again. Each outcome is logged as success, invalid-request or error JSON, and
 * the invocation's shared timing trace is ended and logged after every message that is actually
 * attempted.
 */
package com.weltarix.lambda.common.handler;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.SQSBatchResponse;
import com.amazonaws.services.lambda.runtime.events.SQSEvent;
import com.weltarix.lambda.common.auth.oAuthClientCredential;
import com.weltarix.lambda.common.cache.CacheManager;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.controller.SQSController;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestException;
import com.weltarix.lambda.common.logging.PerformanceBase;
import com.weltarix.lambda.common.logging.RequestLogger;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public abstract class SQSHandler implements RequestHandler<SQSEvent, SQSBatchResponse> {

	/**
	 * While this is null the first message throws InternalServiceException, so every message in
	 * the batch is reported as failed.
	 */
	protected static SQSController controller = null;
	
	private static final ObjectMapper objectMapper = getObjectMapper();

	private static final ConnectionFactory connFactory = ConnectionFactory.getInstance();
	private static final oAuthClientCredential authFactory = oAuthClientCredential.getInstance();
	private static final SecretsManager secFactory = SecretsManager.getInstance();
	private static final CacheManager cacheManager = CacheManager.getInstance();

	private static final Logger logger = LogManager.getLogger(SQSHandler.class);

	private static final HandleCacher handleCacher = HandleCacher.getInstance();

	/**
	 * Counts invocations on this instance, not messages, and is passed to each log entry.
	 */
	private long requestCounter = 0;

	@Override
	public SQSBatchResponse handleRequest(SQSEvent sqsEvent, Context context) {
		// Tags every log line of this invocation with the Lambda request id.
		ThreadContext.put("AWSRequestId", context.getAwsRequestId());
		// Its being non-empty is the signal to skip. With messages A, B and C, where B throws, it
		// ends as [B, C] and only A is absent.
		List<SQSBatchResponse.BatchItemFailure> batchItemFailures = new ArrayList<SQSBatchResponse.BatchItemFailure>();
		requestCounter++;
		PerformanceBase performanceBase = new PerformanceBase("RequestTrace",
				"Handle-Request", logger,requestCounter);
		
		// Declared outside the loop so the catch and finally blocks can log them; requestId keeps
		// the previous message's value if the controller throws before getRequestId.
		String messageId = "";
		String requestId = "";
		String requestType = "Regular";
		String requestBody = "";
		String responseBody = null;
		Object pathParameters = null;
		Object queryStringParameters = null;

		// Messages are handled in order. messageId and the body are set first so the catch blocks
		// report the message that failed. Once one fails, it and every later message are returned
		// as failures, so they are delivered again in order.
		for (SQSEvent.SQSMessage message : sqsEvent.getRecords()) {
			if (!batchItemFailures.isEmpty()) {
				batchItemFailures.add(new SQSBatchResponse.BatchItemFailure(message.getMessageId()));
				continue;
			}
			try {
				messageId = message.getMessageId();
				requestBody = message.getBody();
				if (controller == null) {
					throw new InternalServiceException("Controller not set");
				}
				controller.handleRequest(message, context);
				// The body is logged here only on success; on failure it reaches the error JSON
				// through requestBody, which is set before the controller runs.
				logger.info("Received message body:{}",requestBody);
				performanceBase.setRequestBody(requestBody);
				requestId = controller.getRequestId();
				logger.info(RequestLogger.getSuccessDetailsJson(requestId,200, null, requestType, requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
			}catch (InternalServiceException e) {
				logger.error(RequestLogger.getErrorDetailsJson(requestId, e.getHttpCode(), e,requestType, requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
				// Every catch records the failure; the remaining messages are skipped.
				batchItemFailures.add(new SQSBatchResponse.BatchItemFailure(messageId));
			} catch (InvalidRequestException e) {
				// Invalid requests are logged at info level but are still listed as failures, so
				// they come back on a later delivery.
				logger.info(RequestLogger.getInvalidRequestDetailsJson(requestId, e.getHttpCode(), e, requestType, requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
				batchItemFailures.add(new SQSBatchResponse.BatchItemFailure(messageId));
			}
			catch (Exception e) {
				logger.error(RequestLogger.getErrorDetailsJson(requestId,500, e, requestType, requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
				batchItemFailures.add(new SQSBatchResponse.BatchItemFailure(messageId));
			}
			finally {
				try {
					// Skipped messages continue before the try, so they never reach this block or
					// the trace.
					performanceBase.end();
					performanceBase.updateChildList();
					logger.info("batchItemFailures.size(): {}",batchItemFailures.size());
					logger.info(objectMapper.writeValueAsString(performanceBase));
				} catch (JsonProcessingException e) {
					logger.error(RequestLogger.getErrorDetailsJson(requestId,500, e, requestType, requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
				}
			}
		}
		// Empty when every message succeeded.
		return new SQSBatchResponse(batchItemFailures);
	}

	private static ObjectMapper getObjectMapper() {
		return new ObjectMapper();
	}

}
