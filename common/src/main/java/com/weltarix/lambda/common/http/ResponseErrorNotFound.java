/*
 * A not-found body whose constructors fill in what the caller omits: the Not Found label as
 * message and, in the shortest form, status 404. The details are passed first to
 * ResponseErrorBody.
 */
package com.weltarix.lambda.common.http;

public class ResponseErrorNotFound extends ResponseErrorBody {
	public ResponseErrorNotFound(String requestId, int code, String message, Object errorDetails)
	{
		super(errorDetails, code, message, requestId);
	}

	public ResponseErrorNotFound(String requestId, int code, Object errorDetails ) {
		
		super(errorDetails, code, NOTFOUND, requestId);

	}
	
	public ResponseErrorNotFound(String requestId, Object errorDetails ) {
		
		super(errorDetails, HTTP_404, NOTFOUND, requestId);

	}
	
	
}
