/*
 * Writes an object through S3Service and reads it back through the same service. A plain AmazonS3
 * client built from default settings then checks the object's content type and user metadata. A
 * missing key, a blank bucket name and a blank key must each end in InternalServiceException.
 */
package com.weltarix.lambda.common.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.weltarix.lambda.common.exception.InternalServiceException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class S3ServiceTest {

	@Test
	void putThenGetGivesTheBytesBack() throws Exception {
		AmazonS3 s3 = AmazonS3ClientBuilder.defaultClient();
		// Creating the bucket only when it is absent lets the test run again against a store that
		// still holds it.
		if (!s3.doesBucketExistV2("reports")) {
			s3.createBucket("reports");
		}
		byte[] content = "{\"total\":42}".getBytes(StandardCharsets.UTF_8);
		S3Service service = S3Service.getInstance();
		// The map becomes user metadata on the object, read back below under the key "source".
		service.putObject("reports", "daily/total.json", "application/json", Map.of("source", "test"),
				new ByteArrayInputStream(content));
		try (InputStream in = service.getObjectInputStream("reports", "daily/total.json")) {
			assertArrayEquals(content, in.readAllBytes());
		}
		ObjectMetadata metadata = s3.getObjectMetadata("reports", "daily/total.json");
		assertEquals("application/json", metadata.getContentType());
		assertEquals("test", metadata.getUserMetaDataOf("source"));

		// A missing key surfaces as InternalServiceException and not as an SDK exception.
		assertThrows(InternalServiceException.class, () -> service.getObjectInputStream("reports", "missing.json"));
	}

	@Test
	void blankNamesAreRefused() {
		S3Service service = S3Service.getInstance();
		// A bucket name made of a single space counts as blank and is refused.
		assertThrows(InternalServiceException.class, () -> service.putObject(" ", "k", null, null, InputStream.nullInputStream()));
		assertThrows(InternalServiceException.class, () -> service.getObjectInputStream("reports", ""));
	}
}
