/*
 * Warning-level request exception placed between InternalServiceWarning and InvalidAuthWarning;
 * apart from the five-argument form, its constructors simply forward to the parent.
 */
package com.weltarix.lambda.common.exception;

public class InvalidRequestWarning extends InternalServiceWarning {

	public InvalidRequestWarning() {
		super();
	}

	public InvalidRequestWarning(String message, int code) {
		super(message,code);
	}
	
	public InvalidRequestWarning(String requestId, String message) {
		super(requestId, message);
	}
	
	public InvalidRequestWarning(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public InvalidRequestWarning(String message, Throwable cause) {
		super(message, cause);

	}

	public InvalidRequestWarning(String message) {
		super(message);
	}
	
	/**
	 * Passes only message and cause upward, then assigns status, error code and request id
	 * directly to fields inherited from InvalidRequestException. InvalidAuthWarning builds every
	 * instance through this constructor.
	 */
	public InvalidRequestWarning(int httpCode, String errorCode,  String message,
			String requestId, Throwable cause) {
		super(message, cause);

		this.httpCode = httpCode;
		this.errorCode = errorCode;
		this.requestId = requestId;
	}
	

}
