package com.weltarix.lambda.common.http;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Error body: the HTTP status is the code given; request id, code, message and details are
 * serialised, nulls left out.
 */
@JsonPropertyOrder({ "requestId", "code", "message", "errorDetails" })
public class ResponseErrorBody extends ResponseBody {

	@JsonProperty("requestId")
	private final String requestId;
	@JsonProperty("code")
	private final int code;
	@JsonProperty("message")
	private final String message;
	@JsonProperty("errorDetails")
	private final Object errorDetails;

	// The parameter order differs from the JSON order, with errorDetails first.
	public ResponseErrorBody(Object errorDetails, int code, String message, String requestId) {
		this.errorDetails = errorDetails;
		this.code = code;
		this.message = message;
		this.requestId = requestId;
		// The inherited httpStatus always equals code, so getHttpStatus and the serialised code
		// agree.
		this.httpStatus = code;
	}
}
