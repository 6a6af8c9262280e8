/*
 * Server-side error from service calls; every constructor passes straight to InternalServerError,
 * so the http code stays 500 unless given.
 */
package com.weltarix.lambda.common.exception;

public class InternalServiceException extends InternalServerError {

	public InternalServiceException(String message) {
		super(message);
	}

	public InternalServiceException(String message, int httpCode) {
		super(message, httpCode);
	}

	public InternalServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public InternalServiceException(Throwable cause) {
		super(cause);
	}
}
