/*
 * Feeds hand-built S3 events to an S3EventHandler and checks where the object ends up. If the
 * controller accepts the object, it moves to success-bucket under a processed/ prefix. If the
 * controller throws InvalidRequestWarning, it moves to error-bucket under an error/ prefix. In
 * both cases the source object is removed and the handler's answer names the outcome. The three
 * buckets are made once before the tests.
 */
package com.weltarix.lambda.common.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.S3Event;
import com.amazonaws.services.lambda.runtime.events.models.s3.S3EventNotification;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.weltarix.lambda.common.controller.S3EventController;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class S3EventHandlerTest {

	/**
	 * Built from the SDK's default provider chain, so the endpoint and region come from the test
	 * run's environment.
	 */
	private static final AmazonS3 s3 = AmazonS3ClientBuilder.defaultClient();

	static class ReadingController extends S3EventController {
		final List<String> seen = new ArrayList<>();

		@Override
		public Void processMessage(InputStream objectData, String srcKey, Context context) throws InvalidRequestWarning {
			try {
				String text = new String(objectData.readAllBytes(), StandardCharsets.UTF_8);
				seen.add(srcKey + "=" + text);
				// Content starting with reject sends the object down the error path.
				if (text.startsWith("reject")) {
					throw new InvalidRequestWarning("rejected " + srcKey);
				}
			} catch (IOException e) {
				// processMessage may only throw InvalidRequestWarning among checked exceptions, so
				// read failures are rethrown unchecked.
				throw new UncheckedIOException(e);
			}
			return null;
		}
	}

	static class Handler extends S3EventHandler {
		Handler(S3EventController c) {
			// The handler gets its controller through the inherited field.
			controller = c;
		}
	}

	@BeforeAll
	static void buckets() {
		for (String name : List.of("source-bucket", "success-bucket", "error-bucket")) {
			if (!s3.doesBucketExistV2(name)) {
				s3.createBucket(name);
			}
		}
	}

	/**
	 * Builds a one-record put event for source-bucket whose key is still URL-encoded, as S3
	 * notifications deliver it.
	 */
	private static S3Event event(String encodedKey) {
		S3EventNotification.S3Entity entity = new S3EventNotification.S3Entity("config",
				new S3EventNotification.S3BucketEntity("source-bucket", null, "arn:aws:s3:::source-bucket"),
				new S3EventNotification.S3ObjectEntity(encodedKey, 1L, null, null, null), "1.0");
		return new S3Event(List.of(new S3EventNotification.S3EventNotificationRecord("us-east-1", "ObjectCreated:Put",
				"aws:s3", null, "2.1", null, null, entity, null)));
	}

	@Test
	void handledObjectMovesToTheSuccessBucket() {
		s3.putObject("source-bucket", "in/daily orders.csv", "a,b,c");
		ReadingController controller = new ReadingController();
		// The + in the event key is decoded to a space, so in/daily orders.csv is read.
		String answer = new Handler(controller).handleRequest(event("in/daily+orders.csv"), mock(Context.class));
		assertEquals("Success", answer);
		assertEquals(List.of("in/daily orders.csv=a,b,c"), controller.seen);
		// The success copy keeps the decoded key behind the processed/ prefix.
		assertEquals("a,b,c", s3.getObjectAsString("success-bucket", "processed/in/daily orders.csv"));
		assertFalse(s3.doesObjectExist("source-bucket", "in/daily orders.csv"));
	}

	@Test
	void rejectedObjectMovesToTheErrorBucket() {
		s3.putObject("source-bucket", "in/bad file.csv", "reject me");
		// %20 decodes to a space, just as + did.
		String answer = new Handler(new ReadingController()).handleRequest(event("in/bad%20file.csv"), mock(Context.class));
		// The warning becomes the answer InvalidRequest rather than an exception.
		assertEquals("InvalidRequest", answer);
		assertEquals("reject me", s3.getObjectAsString("error-bucket", "error/in/bad file.csv"));
		assertFalse(s3.doesObjectExist("source-bucket", "in/bad file.csv"));
	}
}
