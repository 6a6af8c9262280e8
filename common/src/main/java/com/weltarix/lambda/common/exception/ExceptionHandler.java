/*
 * Turns exceptions into log text, either as plain strings from getStackDetails or as JSON from
 * getStackDetailsJson. The JSON path copies request context and the exception's class, message,
 * cause and stack frames into an ExceptionStackDetails and serializes it with one shared
 * ObjectMapper. If Jackson fails, it falls back to the plain-text form. The Error, InvalidRequest
 * and Warn wrappers differ only in the EventType label they pass, and a null exception yields an
 * empty string on every path.
 */
package com.weltarix.lambda.common.exception;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class ExceptionHandler {

	  /**
	   * In the Exception overload, appended after the message and in place of null stack frames.
	   * The frames themselves are joined with no separator.
	   */
	  private static final String CarriageReturn="&#xd"; 
	  private static final ObjectMapper objectMapper = new ObjectMapper();
	  
	  public static String getStackDetails(Exception e)
	  { 
		  if (e != null) {
			final StringBuffer buff = new StringBuffer();
			buff.append("Exception class:" + (e.getClass() != null ? e.getClass().toString() : CarriageReturn));
			buff.append("Message:" + e.getMessage() + CarriageReturn);
			for (StackTraceElement ste : e.getStackTrace() ){
				buff.append((ste != null) ? ste.toString() : CarriageReturn);
			}
			return buff.toString();
		  }
		  else
			  return "";
		  
	  }
	  /**
	   * Chosen over the Exception overload when the argument's static type is
	   * InvalidRequestException or a subclass, such as the warnings in this package. It puts the
	   * request id first and uses newlines instead of the separator constant.
	   */
	  public static String getStackDetails(InvalidRequestException e) {
		  if (e != null) {
		  	final StringBuffer buff = new StringBuffer();
			buff.append("Request Id:" + e.getRequestId() + "\n");			  
			buff.append("Exception class:" + (e.getClass() != null ? e.getClass().toString() : "\n"));
			buff.append("Message:" + e.getMessage() + "\n");
			for (StackTraceElement ste : e.getStackTrace() ){
				buff.append((ste != null) ? ste.toString() : "\n");
			}
			return buff.toString();
		  }
		  else
			  return "";
	  }
	  public static String getStackDetails(InternalServerError e)
	  {	 
		  // The cast makes the call pick the Exception overload; without it, overload resolution
		  // would select this same method again and recurse.
		  return getStackDetails((Exception) e);
	  }

	  public static String getErrorStackDetailsJson(String requestId, Exception e, String requestType, String requestBody, long requestCounter,Object pathParameters,Object queryStringParameters)
	  {	 
		  return getStackDetailsJson("Error",requestId,e,requestType,requestBody,requestCounter,pathParameters,queryStringParameters);
	  }

	  public static String getInvalidRequestStackDetailsJson(String requestId, Exception e, String requestType, String requestBody, long requestCounter,Object pathParameters,Object queryStringParameters)
	  {	 
		  return getStackDetailsJson("InvalidRequest",requestId,e,requestType,requestBody,requestCounter,pathParameters,queryStringParameters);
	  }

	  public static String getWarnStackDetailsJson(String requestId, Exception e, String requestType, String requestBody, long requestCounter,Object pathParameters,Object queryStringParameters)
	  {	 
		  return getStackDetailsJson("Warn",requestId,e,requestType,requestBody,requestCounter,pathParameters,queryStringParameters);
	  }

	  public static String getStackDetailsJson(String eventType, String requestId, Exception e, String requestType, String requestBody, long requestCounter,Object pathParameters,Object queryStringParameters)
	  {	 
		  if (e != null) {
			  
			  final ExceptionStackDetails exStack = new ExceptionStackDetails(eventType,requestId, requestType, requestBody, requestCounter,pathParameters,queryStringParameters);
			 
			  exStack.setExceptionClass(e.getClass() != null ? e.getClass().toString() : "");
			  // A null message becomes "Message:null" through string concatenation.
			  exStack.setMessage("Message:" + e.getMessage());
			  exStack.setCause(e.getCause() != null ? e.getCause().toString() : "");
			  for (StackTraceElement ste : e.getStackTrace() ){
					exStack.addStackTrace((ste != null) ? ste.toString() : "");
			  } 
			 
			  try {
				  return objectMapper.writeValueAsString(exStack);
				} catch (JsonProcessingException e1) {
					// e is typed Exception here, so the fallback is always the plain Exception
					// overload, even for an InvalidRequestException.
					return ExceptionHandler.getStackDetails(e);
				}

		  }
		  else
			  return "";
	  }

	  /**
	   * Fixes the JSON key order. PathParameters and QueryStringParameters are not listed, so
	   * Jackson writes them after the listed keys. NON_NULL drops fields left null, such as
	   * RequestId when the one-argument constructor was used, but RequestCounter is a primitive
	   * and is always written.
	   */
	  @JsonPropertyOrder({ "EventType", "RequestCounter","RequestId", "RequestType", "RequestBody","Message", "ExceptionClass", "Cause", "ExceptionTrace"})
	  @JsonInclude(JsonInclude.Include.NON_NULL)
	  public static class ExceptionStackDetails { 
		  
		  public ExceptionStackDetails(String exceptionType, String requestId,String requestType, String requestBody, long requestCounter,Object pathParameters,Object queryStringParameters) { 
			 
			this.eventType = exceptionType;
			this.requestId = requestId;
			this.requestType = requestType;
			this.requestBody = requestBody;
			this.requestCounter = requestCounter;
			this.pathParameters = pathParameters;
			this.queryStringParameters = queryStringParameters;
			
		  }
		  public ExceptionStackDetails(String exceptionType) { 
			 
			this.eventType = exceptionType;
		  }
		// Next key for the ExceptionTrace map, starting at 1, so the first frame is stored under 1
		// and the second under 2. It is package-private with no annotation or getter, so a default
		// ObjectMapper does not write it.
		Integer counter = 1;
		@JsonProperty("EventType")
		private String eventType; 
		@JsonProperty("Cause")
		private String cause; 
		@JsonProperty("RequestId")
		private String requestId;
		@JsonProperty("RequestBody")
		private String requestBody;
		@JsonProperty("PathParameters")
		Object pathParameters;
		@JsonProperty("QueryStringParameters")
		Object queryStringParameters;
		@JsonProperty("RequestType")
		private String requestType;
		@JsonProperty("ExceptionClass")
		private String exceptionClass; 
		@JsonProperty("RequestCounter")
		private long requestCounter;	
		@JsonProperty("Message")
		private String message;
		@JsonProperty("ExceptionTrace")
		private HashMap stackTrace = new HashMap();
		
		  // Defaults EventType to "Error", the same label getErrorStackDetailsJson passes.
		  public ExceptionStackDetails() { 
			 this.eventType = "Error";
		  } 
		public String getExceptionClass() {
			return exceptionClass;
		}
		public void setExceptionClass(String exceptionClass) {
			this.exceptionClass = exceptionClass;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
	  
		// Stores under the current counter and then advances it, so frame numbers follow call
		// order.
		public void addStackTrace(String stackTrace) {
			this.stackTrace.put(counter, stackTrace);			
			counter++;
		}
		  
		public String getCause() {
			return cause;
		}
		public void setCause(String cause) {
			this.cause = cause;
		}	
		public String getEventType() {
			return eventType;
		}
		public void setEventType(String eventType) {
			this.eventType = eventType;
		}
	  }	  
}
