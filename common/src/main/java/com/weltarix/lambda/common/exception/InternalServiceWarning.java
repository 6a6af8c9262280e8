/*
 * Exception type derived from InvalidRequestException whose constructors only forward their
 * arguments to the matching superclass constructor. The two forms that take an HTTP status and
 * error code both use the five-argument superclass constructor, and the four-argument form passes
 * a null cause.
 */
package com.weltarix.lambda.common.exception;

public class InternalServiceWarning  extends InvalidRequestException {

	public InternalServiceWarning() {
		super();
	}

	public InternalServiceWarning(String message, int code) {
		super(message,code);
	}
	
	public InternalServiceWarning(String requestId, String message) {
		super(requestId, message);
	}
	
	public InternalServiceWarning(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
	public InternalServiceWarning(int httpCode, String errorCode,  String message,	String requestId) {
		super(httpCode,errorCode,message,requestId,null);
	}
	
	public InternalServiceWarning(int httpCode, String errorCode,  String message,String requestId, Throwable cause) {
		super(httpCode,errorCode,message,requestId,cause);

	}
	
	public InternalServiceWarning(String message, Throwable cause) {
		super(message, cause);

	}

	public InternalServiceWarning(String message) {
		super(message);
	}
}
