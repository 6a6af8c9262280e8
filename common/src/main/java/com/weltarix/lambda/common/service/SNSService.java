/*
 * Publishes plain text messages to SNS topics through one lazily created instance, which shares a
 * single static SnsClient built on the URL-connection HTTP client. The first getInstance call
 * constructs the instance and registers it with HandleCacher. Later calls return that same
 * instance. sendSNSMessage builds a publish request from the topic ARN and body, logs the returned
 * message id and HTTP status at debug level, and wraps any SnsException in
 * InternalServiceException.
 */
package com.weltarix.lambda.common.service;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sns.model.PublishResponse;
import software.amazon.awssdk.services.sns.model.SnsException;

public class SNSService {

	private static final Logger logger = LogManager.getLogger(SNSService.class);

	private static SNSService single_instance = null;

	private static final String region = System.getenv("AWS_REGION");

	/**
	 * Built once at class load and shared by every publish. No region or credentials are set here,
	 * so the SDK resolves them from its defaults.
	 */
	private static final SnsClient snsClient = 	SnsClient.builder()
								.httpClientBuilder(UrlConnectionHttpClient.builder()).build();
	private SNSService() {
		HandleCacher.getInstance().addHandle(this);
	}

	public static SNSService getInstance() {
		if (single_instance == null) {
			single_instance = new SNSService();
		}
		return single_instance;
	}

	public void sendSNSMessage(String topicArn, String body) throws InternalServiceException {

		try {

			PublishRequest request = PublishRequest.builder()
								      .message(body)
								      .topicArn(topicArn)
								      .build();
			                            
			// A service-side failure surfaces here as SnsException and is caught below.
			PublishResponse result = snsClient.publish(request);

			
			logger.debug(result.messageId() + " Message sent. Status is " + result.sdkHttpResponse().statusCode());

		} catch (SnsException e) {
			// The topic ARN is put into the message so the failing target is visible to callers.
			throw new InternalServiceException("error sending message to topicArn:"+topicArn, e);
		}

	}

	

}
