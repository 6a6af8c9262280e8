/*
 * Base class for JSON response bodies. Null fields are left out of the JSON, and the ignored
 * httpStatus, 200 by default, is copied by the handler into the HTTP status instead of the body.
 */
package com.weltarix.lambda.common.http;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class ResponseBody{

	@JsonIgnore
	protected int httpStatus=HTTP_200;

	@JsonIgnore
	protected final static int HTTP_200 = 200;
	@JsonIgnore
	protected final static int HTTP_500 = 500;
	@JsonIgnore
	protected final static int HTTP_404 = 404;

	/**
	 * These are the default labels the error subclasses pass as the message when the caller gives
	 * none.
	 */
	@JsonIgnore
	protected final static String SUCCESS="Success";
	@JsonIgnore
	protected final static String NOTFOUND = "Not Found";
	@JsonIgnore
	protected final static String REDIRECT = "Redirect";
	@JsonIgnore
	protected final static String CLIENTERROR = "Client Error";
	@JsonIgnore
	protected final static String SERVERERROR = "Server Error";

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
}
