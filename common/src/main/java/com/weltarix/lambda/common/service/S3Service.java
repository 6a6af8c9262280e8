package com.weltarix.lambda.common.service;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;

import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.utils.StringUtils;

/**
 * Singleton wrapper over one static S3 client shared by every caller in the process; the client is
 * built once when the class loads.
 */
public class S3Service {

	private static final Logger logger = LogManager.getLogger(S3Service.class);

	private static S3Service single_instance = null;

	private static final String region = System.getenv("AWS_REGION");

	private static final AmazonS3 s3Client = AmazonS3ClientBuilder.standard().build();

	/**
	 * Each new instance registers itself with HandleCacher, so getInstance is the only way in.
	 */
	private S3Service() {
		HandleCacher.getInstance().addHandle(this);
	}

	/**
	 * Lazy creation without locking: two threads calling this at the same time before the first
	 * call completes can each build and register an instance.
	 */
	public static S3Service getInstance() {
		if (single_instance == null) {
			single_instance = new S3Service();
		}
		return single_instance;
	}

	public void putObject(String bucketName, String fileObjKeyName, String contentType, Map<String, String> userMetadata,
			InputStream inputStream) throws InternalServiceException {

		// Blank bucket or key is rejected here, before any request is sent, so a caller sees
		// InternalServiceException rather than an SDK error.
		if (StringUtils.isBlank(bucketName))
			throw new InternalServiceException("Invalid bucket name:" + bucketName);

		if (StringUtils.isBlank(fileObjKeyName))
			throw new InternalServiceException("Invalid fileObjKeyName:" + fileObjKeyName);

		try {
			ObjectMetadata metadata = new ObjectMetadata();
			// A blank content type is left unset instead of being sent empty.
			if (!StringUtils.isBlank(contentType))
				metadata.setContentType(contentType);

			// Null or empty userMetadata simply adds no user metadata; each entry is copied onto
			// the object metadata by key.
			if (userMetadata != null && userMetadata.size() > 0) {
				for (String key : userMetadata.keySet()) {
					metadata.addUserMetadata(key, userMetadata.get(key));
				}
			}

			// Upload the stream as a new object with the given metadata.
			s3Client.putObject(bucketName, fileObjKeyName, inputStream, metadata);
		} catch (AmazonServiceException e) {
			// The call was transmitted successfully, but Amazon S3 couldn't process
			// it, so it returned an error response.
			throw new InternalServiceException("AmazonServiceException in putObject", e);
		} catch (SdkClientException e) {
			// Amazon S3 couldn't be contacted for a response, or the client
			// couldn't parse the response from Amazon S3.
			throw new InternalServiceException("SdkClientException in putObject", e);
		}

	}

	/**
	 * Returns the raw object content stream; the caller owns it and must close it, or the
	 * underlying connection stays held.
	 */
	public InputStream getObjectInputStream(String bucketName, String fileObjKeyName) throws InternalServiceException {

		if (StringUtils.isBlank(bucketName))
			throw new InternalServiceException("Invalid bucket name:" + bucketName);

		if (StringUtils.isBlank(fileObjKeyName))
			throw new InternalServiceException("Invalid fileObjKeyName:" + fileObjKeyName);

		try {
			// A missing bucket or key surfaces as AmazonServiceException and is rethrown below as
			// InternalServiceException.
			return s3Client.getObject(bucketName, fileObjKeyName).getObjectContent();
		} catch (AmazonServiceException e) {
			// The call was transmitted successfully, but Amazon S3 couldn't process
			// it, so it returned an error response.
			throw new InternalServiceException("AmazonServiceException in putObject", e);
		} catch (SdkClientException e) {
			// Amazon S3 couldn't be contacted for a response, or the client
			// couldn't parse the response from Amazon S3.
			throw new InternalServiceException("SdkClientException in putObject", e);
		}

	}

}
