/*
 * Builds log strings that describe how a request ended. The Success, Error, InvalidRequest and
 * Warn methods all delegate to getStackDetailsJson. That method fills a RequestLog with the
 * request data, the status and up to ten levels of the exception's cause chain, then serializes it
 * with the shared ObjectMapper. If serialization fails, it returns the plain-text getStackDetails
 * output instead. RequestLog's Jackson annotations fix the JSON key names and order and drop null
 * fields, while fillStack uses startCounter and addStackTrace to number frames within each cause
 * block.
 */
package com.weltarix.lambda.common.logging;

import com.weltarix.lambda.common.exception.InternalServerError;
import com.weltarix.lambda.common.util.DateUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class RequestLogger {

	/**
	 * Marker text in the plain-text trace: it follows the message and replaces any null stack
	 * element.
	 */
	private static final String CarriageReturn = "&#xd";

	/**
	 * One static mapper serves every serialization here and is also handed out by getObjectmapper.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Get stack trace from Exception object
	 */
	public static String getStackDetails(Exception e) {
		// A null exception yields an empty string, so the JSON fallback below also returns an
		// empty string when no exception was passed.
		if ( e != null) {
			StringBuffer buff = new StringBuffer();
			buff.append("Exception class:" + (e.getClass() != null ? e.getClass().toString() : CarriageReturn));
			buff.append("Message:" + e.getMessage() + CarriageReturn);
			// Frames are appended back to back with no separator between them.
			for (StackTraceElement ste : e.getStackTrace()) {
				buff.append(ste != null ? ste.toString() : CarriageReturn);
			}
			return buff.toString();
		} else {
			return "";
		}

	}

	/**
	 * Get stack trace from Exception object
	 */
	public static String getStackDetails(InternalServerError e) {
		// The cast selects the Exception overload; without it this call would resolve to itself
		// and recurse.
		return getStackDetails((Exception) e);
	}

	/**
	 * Get execution details in json string format
	 * 
	 * @return the json string of exception details
	 */
	public static String getSuccessDetailsJson(String requestId, int responseStatus, Exception e, String requestType,
			String requestBody, String responseBody, long requestCounter, Object pathParameters,Object queryStringParameters) {
		// Each wrapper only fixes the EventType label. Note that requestId and responseStatus swap
		// places relative to getStackDetailsJson's parameter order.
		return getStackDetailsJson("Success", responseStatus, requestId, e, requestType, requestBody, responseBody, requestCounter,pathParameters,queryStringParameters);
	}

	public static String getErrorDetailsJson(String requestId, int responseStatus, Exception e, String requestType,
			String requestBody, String responseBody, long requestCounter, Object pathParameters,Object queryStringParameters) {
		return getStackDetailsJson("Error", responseStatus, requestId, e, requestType, requestBody, responseBody, requestCounter,pathParameters,queryStringParameters);
	}

	public static String getInvalidRequestDetailsJson(String requestId, int responseStatus, Exception e,
			String requestType, String requestBody, String responseBody, long requestCounter, Object pathParameters,Object queryStringParameters) {

		return getStackDetailsJson("InvalidRequest", responseStatus, requestId, e, requestType, requestBody,
				responseBody, requestCounter,pathParameters,queryStringParameters);
	}

	public static String getWarnDetailsJson(String requestId, int responseStatus, Exception e, String requestType,
			String requestBody, String responseBody, long requestCounter, Object pathParameters,Object queryStringParameters) {
		return getStackDetailsJson("Warn", responseStatus, requestId, e, requestType, requestBody, responseBody, requestCounter,pathParameters,queryStringParameters);
	}

	public static String getStackDetailsJson(String eventType, int responseStatus, String requestId, Exception e,
			String requestType, String requestBody, String responseBody, long requestCounter, Object pathParameters,Object queryStringParameters) {
		// The constructor also sets Datetime from DateUtil.getTodayInCST() at the moment the log
		// is built.
		RequestLog exStack = new RequestLog(eventType, requestId, requestType, requestBody, responseBody,
				requestCounter,pathParameters,queryStringParameters);
		// Status is a primitive int, so NON_NULL never drops it and it is written even when no
		// exception is given.
		exStack.setStatus(responseStatus);
		if (e != null) {
			exStack.setExceptionClass((e.getClass() != null ? e.getClass().toString() : ""));
			exStack.setMessage("Message:" + e.getMessage());
			// Cause holds only the direct cause's toString; deeper causes appear only as blocks in
			// ExceptionTrace.
			exStack.setCause(e.getCause() != null ? e.getCause().toString() : "");
			int i = 0;
			Throwable throwable = e;
			// At most ten throwables are walked: the exception itself plus nine causes. A
			// three-level chain gives three blocks, and a longer or cyclic chain stops after the
			// tenth.
			while (throwable != null && i < 10) {
				fillStack(exStack, throwable);
				throwable = throwable.getCause();
				i++;
			}
		}

		String json = null;
		try {
			// On failure the result is the plain-text trace rather than JSON, so callers cannot
			// rely on getting parseable JSON.
			json = objectMapper.writeValueAsString(exStack);
		} catch (JsonProcessingException e1) {
			json = getStackDetails(e);
		}
		return json;
	}

	/**
	 * Each call starts a new numbered block. For example, a cause with two frames adds "--------
	 * Caused By:class X--------", "1:frameA" and "2:frameB".
	 */
	private static void fillStack(RequestLog exStack, Throwable e) {
		String expHeader = "-------- Caused By:" + e.getClass() + "--------";
		// Resetting to 0 keeps the header unnumbered and restarts frame numbering at 1 for every
		// cause.
		exStack.startCounter();
		exStack.addStackTrace(expHeader);
		for (StackTraceElement ste : e.getStackTrace()) {
			exStack.addStackTrace(ste != null ? ste.toString() : "");
		}
	}

	/**
	 * Keys not listed here, such as PathParameters and QueryStringParameters, are written after
	 * the listed ones. NON_NULL omits Message, ExceptionClass and Cause when no exception was
	 * given.
	 */
	@JsonPropertyOrder(value = { "EventType", "RequestCounter", "RequestId", "RequestType", "Status", "Datetime",
			"RequestBody", "ResponseBody", "Message", "ExceptionClass", "Cause", "ExceptionTrace" })
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class RequestLog {
		// Position within the current trace block. It has no annotation, but its public getter
		// makes Jackson write it under the key counter.
		Integer counter = 0;
		@JsonProperty(value = "EventType")
		private String eventType;
		@JsonProperty(value = "Cause")
		private String cause;
		@JsonProperty(value = "RequestId")
		private String requestId;
		@JsonProperty(value = "RequestBody")
		private String requestBody;
		@JsonProperty(value = "ResponseBody")
		private String responseBody;
		@JsonProperty(value = "PathParameters")
		Object pathParameters;
		@JsonProperty(value = "QueryStringParameters")
		Object queryStringParameters;
		@JsonProperty(value = "RequestType")
		private String requestType;
		@JsonProperty(value = "ExceptionClass")
		private String exceptionClass;
		@JsonProperty(value = "RequestCounter")
		private long requestCounter;
		@JsonProperty(value = "Message")
		private String message;
		@JsonProperty(value = "Status")
		private int status;
		@JsonProperty(value = "Datetime")
		private String dateTime;

		public RequestLog() {
			// This constructor leaves Datetime and every request field null, so those keys are
			// omitted from the JSON.
			eventType = "Error";
		}

		public RequestLog(String exceptionType, String requestId, String requestType, String requestBody, String responseBody,
				long requestCounter, Object pathParameters,Object queryStringParameters) {
			// The exceptionType argument becomes EventType, such as "Success" or "Warn".
			this.eventType = exceptionType;
			this.requestId = requestId;
			this.requestType = requestType;
			this.requestBody = requestBody;
			this.requestCounter = requestCounter;
			this.pathParameters=pathParameters;
			this.queryStringParameters=queryStringParameters;
			this.dateTime = DateUtil.getTodayInCST();
			this.responseBody = responseBody;
		}

		public RequestLog(String exceptionType) {
			// Only EventType is set; the remaining fields stay null or zero.
			this.eventType = exceptionType;
		}

		@JsonProperty(value = "ExceptionTrace")
		private List stackTrace = new ArrayList();

		public void addStackTrace(String stackTrace) {
			// An entry at counter 0 gets no prefix; later entries are prefixed with their number
			// and a colon, as in "3:frame".
			this.stackTrace.add(counter != 0 ? counter + ":" + stackTrace : stackTrace);
			counter++;
		}

		public void startCounter() {
			// fillStack must call this before adding each block's header, or numbering carries
			// over from the previous cause.
			counter = 0;

		}

		public Integer getCounter() {
			return counter;
		}

		public void setCounter(Integer counter) {
			this.counter = counter;
		}

		public String getEventType() {
			return eventType;
		}

		public void setEventType(String eventType) {
			this.eventType = eventType;
		}

		public String getCause() {
			return cause;
		}

		public void setCause(String cause) {
			this.cause = cause;
		}

		public String getRequestId() {
			return requestId;
		}

		public void setRequestId(String requestId) {
			this.requestId = requestId;
		}

		public String getRequestBody() {
			return requestBody;
		}

		public void setRequestBody(String requestBody) {
			this.requestBody = requestBody;
		}

		public String getResponseBody() {
			return responseBody;
		}

		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}

		public Object getPathParameters() {
			return pathParameters;
		}

		public void setPathParameters(Object pathParameters) {
			this.pathParameters = pathParameters;
		}

		public Object getQueryStringParameters() {
			return queryStringParameters;
		}

		public void setQueryStringParameters(Object queryStringParameters) {
			this.queryStringParameters = queryStringParameters;
		}

		public String getRequestType() {
			return requestType;
		}

		public void setRequestType(String requestType) {
			this.requestType = requestType;
		}

		public String getExceptionClass() {
			return exceptionClass;
		}

		public void setExceptionClass(String exceptionClass) {
			this.exceptionClass = exceptionClass;
		}

		public long getRequestCounter() {
			return requestCounter;
		}

		public void setRequestCounter(long requestCounter) {
			this.requestCounter = requestCounter;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public String getDateTime() {
			return dateTime;
		}

		public void setDateTime(String dateTime) {
			this.dateTime = dateTime;
		}

		public List getStackTrace() {
			return stackTrace;
		}

		public void setStackTrace(List stackTrace) {
			this.stackTrace = stackTrace;
		}

	}

	/**
	 * Exposes the marker used by getStackDetails.
	 */
	public static String getCarriagereturn() {
		return CarriageReturn;
	}

	/**
	 * Exposes the same shared mapper used for RequestLog serialization.
	 */
	public static ObjectMapper getObjectmapper() {
		return objectMapper;
	}
	
	

}
