/*
 * A server-error body that passes the details as the first ResponseErrorBody argument and either
 * the given message or the Server Error label as the third.
 */
package com.weltarix.lambda.common.http;

public class ResponseErrorServerError extends ResponseErrorBody {
	public ResponseErrorServerError(String requestId, int code, String message, Object errorDetails)
	{
		super(errorDetails, code, message, requestId);
	}

	public ResponseErrorServerError(String requestId, int code, Object errorDetails ) {
		
		super(errorDetails, code, SERVERERROR, requestId);

	}
}
