/*
 * A client-error body that passes the details as the first ResponseErrorBody argument and either
 * the given message or the Client Error label as the third.
 */
package com.weltarix.lambda.common.http;

public class ResponseErrorClientError extends ResponseErrorBody {
	public ResponseErrorClientError(String requestId, int code, String message, Object errorDetails)
	{
		super(errorDetails, code, message, requestId);
	}
	
	public ResponseErrorClientError(String requestId, int code, Object errorDetails ) {
		
		super(errorDetails, code, CLIENTERROR, requestId);

	}
}
