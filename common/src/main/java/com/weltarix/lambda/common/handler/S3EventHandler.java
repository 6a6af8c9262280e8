/*
 * Base for Lambda handlers triggered by S3 notifications. For each record it downloads the object
 * and passes its stream and key to the static controller, which a subclass must set. It then moves
 * the object from the source bucket to a success or error bucket by copying it under a
 * "processed/" or "error/" prefix and deleting the original. It stops at the first failing record
 * and returns "Error" or "InvalidRequest"; otherwise it returns "Success". The invocation's timing
 * trace is ended and logged as JSON after each record.
 */
package com.weltarix.lambda.common.handler;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.S3Event;
import com.amazonaws.services.lambda.runtime.events.models.s3.S3EventNotification;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.weltarix.lambda.common.auth.oAuthClientCredential;
import com.weltarix.lambda.common.cache.CacheManager;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.controller.S3EventController;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestException;
import com.weltarix.lambda.common.logging.PerformanceBase;
import com.weltarix.lambda.common.logging.RequestLogger;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

import software.amazon.awssdk.utils.StringUtils;

public abstract class S3EventHandler implements RequestHandler<S3Event, String> {

	/**
	 * Shared by every instance in the class loader; while it is null, each record fails with
	 * InternalServiceException before anything is moved.
	 */
	protected static S3EventController controller = null;

	private static final ObjectMapper objectMapper = getObjectMapper();

	private static final ConnectionFactory connFactory = ConnectionFactory.getInstance();
	private static final oAuthClientCredential authFactory = oAuthClientCredential.getInstance();
	private static final SecretsManager secFactory = SecretsManager.getInstance();
	private static final CacheManager cacheManager = CacheManager.getInstance();

	private static final Logger logger = LogManager.getLogger(S3EventHandler.class);

	private static final HandleCacher handleCacher = HandleCacher.getInstance();

	/**
	 * Counts invocations handled by this instance, not records, and is passed to the trace and
	 * every log entry.
	 */
	private long requestCounter = 0;

	/**
	 * The bucket names are read and trimmed once at class load; an unset variable gives null,
	 * which turns off the matching move in processError or processSuccess.
	 */
	private static final String _SOURCEBUCKETNAME = System.getenv("SOURCEBUCKETNAME") != null
			? System.getenv("SOURCEBUCKETNAME").trim()
			: null;

	private static final String _ERRORBUCKETNAME = System.getenv("ERRORBUCKETNAME") != null
			? System.getenv("ERRORBUCKETNAME").trim()
			: null;

	private static final String _SUCCESSBUCKETNAME = System.getenv("SUCCESSBUCKETNAME") != null
			? System.getenv("SUCCESSBUCKETNAME").trim()
			: null;

	/**
	 * Built once with the SDK's default region and credential chains and reused across warm
	 * invocations.
	 */
	private static final AmazonS3 s3Client = AmazonS3ClientBuilder.defaultClient();

	@Override
	public String handleRequest(S3Event s3event, Context context) {
		// Tags every log line of this invocation with the Lambda request id through the log4j
		// thread context.
		ThreadContext.put("AWSRequestId", context.getAwsRequestId());
		requestCounter++;
		PerformanceBase performanceBase = new PerformanceBase("RequestTrace", "Handle-Request", logger,
				requestCounter);

		String srcBucket;
		// Declared outside the loop so the catch blocks can log them. srcKey starts empty, so if a
		// record fails before its key is read, processError skips the move. requestId keeps the
		// previous record's value until getRequestId runs again.
		String srcKey = "";
		String messageId = "";
		S3Object s3Object;
		String requestId = "";
		String requestType = "Regular";
		String requestBody = "";
		String responseBody = null;
		Object pathParameters = null;
		Object queryStringParameters = null;

		for (S3EventNotification.S3EventNotificationRecord record : s3event.getRecords()) {
			try {
				srcBucket = record.getS3().getBucket().getName();
				srcKey = record.getS3().getObject().getUrlDecodedKey();
				logger.info("Received srcBucket:{}, srcKey:{}", srcBucket, srcKey);

				s3Object = s3Client.getObject(new GetObjectRequest(srcBucket, srcKey));
				InputStream objectData = s3Object.getObjectContent();

				// The check runs after getObject, so a missing controller still costs one download
				// before the error is raised.
				if (controller == null) {
					throw new InternalServiceException("Controller not set");
				}

				controller.handleRequest(objectData, srcKey, context);

				// Strings over 1200 characters are cut to their first 1000 plus a marker: 1500
				// characters log as 1000 plus the suffix, while 1100 are kept whole.
				requestBody = (objectData != null
						? ((objectData.toString()).length() > 1200
								? ((objectData.toString()).substring(0, 1000))
										+ "..........TRUNCATED FOR LOGGING"
								: (objectData.toString()))
						: ("null-body"));

				performanceBase.setRequestBody(requestBody);

				requestId = controller.getRequestId();

				// This runs only after the controller returns. If the copy or delete throws, the
				// general catch below also tries processError on the same key.
				processSuccess(srcKey);

				logger.info(RequestLogger.getSuccessDetailsJson(requestId, 200, null, requestType, requestBody,
						responseBody, requestCounter, pathParameters, queryStringParameters));
			} catch (InternalServiceException e) {
				logger.error(RequestLogger.getErrorDetailsJson(requestId, e.getHttpCode(), e, requestType, requestBody,
						responseBody, requestCounter, pathParameters, queryStringParameters));
				// An exception thrown here leaves handleRequest after the finally block has logged
				// the trace.
				processError(srcKey);
				return "Error";
			} catch (InvalidRequestException e) {
				logger.info(RequestLogger.getInvalidRequestDetailsJson(requestId, e.getHttpCode(), e, requestType,
						requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
				processError(srcKey);
				return "InvalidRequest";
			} catch (Exception e) {
				logger.error(RequestLogger.getErrorDetailsJson(requestId, 500, e, requestType, requestBody,
						responseBody, requestCounter, pathParameters, queryStringParameters));
				processError(srcKey);
				return "Error";
			} finally {
				// Serialization failures are only logged, so the record's outcome and return value
				// stay the same.
				try {
					performanceBase.end();
					performanceBase.updateChildList();
					logger.info(objectMapper.writeValueAsString(performanceBase));
				} catch (JsonProcessingException e) {
					logger.error(RequestLogger.getErrorDetailsJson(requestId, 500, e, requestType, requestBody,
							responseBody, requestCounter, pathParameters, queryStringParameters));
				}
			}
		}
		// Reached only when every record succeeded, including an event with no records.
		return "Success";
	}

	private static ObjectMapper getObjectMapper() {
		return new ObjectMapper();
	}

	/**
	 * For key "in/a.csv" this copies to "error/in/a.csv" in the error bucket. The delete runs only
	 * after the copy returns, so a failed copy leaves the source object in place.
	 */
	private void processError(String objectKey) {
		if (!StringUtils.isEmpty(objectKey) && !StringUtils.isEmpty(_SOURCEBUCKETNAME)
				&& !StringUtils.isEmpty(_ERRORBUCKETNAME)) {

			String errorKey = "error/" + objectKey;
			logger.debug("errorKey:{}", errorKey);

			s3Client.copyObject(_SOURCEBUCKETNAME, objectKey, _ERRORBUCKETNAME, errorKey);

			// Deleting from source
			s3Client.deleteObject(_SOURCEBUCKETNAME, objectKey);
		}
	}

	/**
	 * For key "in/a.csv" this copies to "processed/in/a.csv" in the success bucket, then deletes
	 * the source object.
	 */
	private void processSuccess(String objectKey) {
		if (!StringUtils.isEmpty(objectKey) && !StringUtils.isEmpty(_SOURCEBUCKETNAME)
				&& !StringUtils.isEmpty(_SUCCESSBUCKETNAME)) {

			String processedKey = "processed/" + objectKey;
			logger.debug("processedKey:{}", processedKey);

			s3Client.copyObject(_SOURCEBUCKETNAME, objectKey, _SUCCESSBUCKETNAME, processedKey);

			// Deleting from source
			s3Client.deleteObject(_SOURCEBUCKETNAME, objectKey);
		}
	}
}
