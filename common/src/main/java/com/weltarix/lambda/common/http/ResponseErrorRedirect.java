/*
 * A redirect body that passes the details as the first ResponseErrorBody argument and either the
 * given message or the Redirect label as the third.
 */
package com.weltarix.lambda.common.http;

public class ResponseErrorRedirect extends ResponseErrorBody {
	public ResponseErrorRedirect(String requestId, int code, String message, Object errorDetails)
	{
		super(errorDetails, code, message, requestId);
	}

	public ResponseErrorRedirect(String requestId, int code, Object errorDetails ) {
		
		super(errorDetails, code, REDIRECT, requestId);

	}
}
