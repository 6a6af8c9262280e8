/*
 * Client error carrying an http code, an error code and a request id for the response. Only the
 * five-argument constructor sets the error code, so the others leave it null, and setRequestId
 * lets a handler stamp the id after the exception is built.
 */
package com.weltarix.lambda.common.exception;

/**
 * Base of the client-side errors. APIRequestHandler answers them with their http code (400 unless
 * given) and error code.
 */
public class InvalidRequestException extends Exception {

	protected int httpCode = 400;
	protected String errorCode;
	protected String requestId;

	public InvalidRequestException() {
		super();
	}

	public InvalidRequestException(String message, int httpCode) {
		super(message);
		this.httpCode = httpCode;
	}

	/**
	 * Both arguments are Strings: the first is the request id and the second the message, which
	 * differs from the (message, httpCode) form.
	 */
	public InvalidRequestException(String requestId, String message) {
		super(message);
		this.requestId = requestId;
	}

	public InvalidRequestException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public InvalidRequestException(int httpCode, String errorCode, String message, String requestId, Throwable cause) {
		super(message, cause);
		this.httpCode = httpCode;
		this.errorCode = errorCode;
		this.requestId = requestId;
	}

	public InvalidRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidRequestException(String message) {
		super(message);
	}

	public int getHttpCode() {
		return httpCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
