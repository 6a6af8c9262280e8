package com.weltarix.lambda.common.exception;

/**
 * Base of the server-side errors. APIRequestHandler answers them with their http code (500 unless
 * given) and error code.
 */
public class InternalServerError extends Exception {

	protected int httpCode = 500;
	/**
	 * No constructor here sets errorCode or requestId, so they stay null unless a subclass assigns
	 * them.
	 */
	protected String errorCode;
	protected String requestId;

	public InternalServerError(String message) {
		super(message);
	}

	public InternalServerError(String message, Throwable cause) {
		super(message, cause);
	}

	public InternalServerError(Throwable cause) {
		super(cause);
	}

	/**
	 * The only constructor that changes httpCode from 500.
	 */
	public InternalServerError(String message, int httpCode) {
		super(message);
		this.httpCode = httpCode;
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
}
