/*
 * Serves API Gateway proxy events for a Lambda function by sending each request to the controller
 * that a subclass registers in controllers under its HTTP method and path. Header flags divert a
 * request. A warm-up flag renews connections and answers WARMED. A cache flag passes table names
 * from the body to the controller's loadCache and answers CACHE_LOADED. Only a request with
 * neither flag reaches the controller's handlers, and controller exceptions become a JSON error
 * body and status through handleError. On every path, the finally block adds CORS and request-id
 * headers through the shared ApiResponseHeader wrapper and logs the timing trace as JSON.
 */
package com.weltarix.lambda.common.http;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.RequestHandler;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.weltarix.lambda.common.auth.oAuthClientCredential;
import com.weltarix.lambda.common.auth.oAuthClientCredentialLTO;
import com.weltarix.lambda.common.cache.CacheManager;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.controller.ControllerRegister;
import com.weltarix.lambda.common.controller.RequestController;
import com.weltarix.lambda.common.exception.ExceptionHandler;
import com.weltarix.lambda.common.exception.InternalServerError;
import com.weltarix.lambda.common.exception.InvalidRequestException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.weltarix.lambda.common.logging.Performance;
import com.weltarix.lambda.common.logging.PerformanceBase;
import com.weltarix.lambda.common.logging.RequestLogger;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public abstract class APIRequestHandler implements RequestHandler<APIGatewayProxyRequestEvent, APIGatewayProxyResponseEvent>
{
	/**
	 * One mapper is shared by load-cache body parsing, response writing, error bodies and
	 * performance logging across all calls.
	 */
	private static final ObjectMapper objectMapper = getObjectMapper();
	private static final Logger slogger = LogManager.getLogger(APIRequestHandler.class);
	
	protected static final String FUNCTION_WARMER = "FUNCTION_WARMER_EVENT";
	protected static final String LOAD_CACHE = "LOAD_CACHE_EVENT";
	protected static final String _REQUEST_ID = "requestid";
	/**
	 * These singletons are fetched when the class is initialised, so their getInstance calls run
	 * before the first request is handled.
	 */
	private static final HandleCacher handleCacher=HandleCacher.getInstance();
	private static final ConnectionFactory connFactory = ConnectionFactory.getInstance();
	private static final oAuthClientCredential authFactory = oAuthClientCredential.getInstance();
	private static final oAuthClientCredentialLTO authFactoryLto = oAuthClientCredentialLTO.getInstance();
	private static final SecretsManager secFactory = SecretsManager.getInstance(); 
	private static final CacheManager cacheManager = CacheManager.getInstance(); 

	private static final String _ERROR = "Error";
	protected ControllerRegister controllers = new ControllerRegister();

	/**
	 * Kept as a field rather than a local so handleError can fall back to it; each call reassigns
	 * it from the header and then from the controller.
	 */
	private String requestId;
	private static final Integer pauseLambda = 75;
	/**
	 * Read and trimmed once per class load; if it is unset or blank, the finally block sends *
	 * instead.
	 */
	private static final String ACCESSCONTROLALLOWORIGIN = System.getenv("ACCESSCONTROLALLOWORIGIN") != null ? System.getenv("ACCESSCONTROLALLOWORIGIN").trim() : null;
	/**
	 * Counts the calls handled by this handler instance and is stamped into every log record and
	 * the performance trace.
	 */
	private long requestCounter = 0;

	@Override
	public APIGatewayProxyResponseEvent handleRequest(final APIGatewayProxyRequestEvent apiRequest, final Context context) {
		
		requestCounter++;
		String requestBody = "";
		String responseBody = "";
		String requestType = "";
		Object pathParameters = null;
		Object queryStringParameters = null;
		// Puts the Lambda request id into the log4j thread context so log lines written during
		// this call can carry it.
		ThreadContext.put("AWSRequestId", context.getAwsRequestId());
		long startTime = System.nanoTime();

		final Map<String, String> reqHeaders = apiRequest.getHeaders();

		APIGatewayProxyResponseEvent apiResponse = new APIGatewayProxyResponseEvent();
		
		// The wrapper's header map is attached to apiResponse here, so setHeader calls anywhere
		// below, including in finally, write into it.
		final ApiResponseHeader headers = new ApiResponseHeader(apiResponse);
		
		//set some request values of interest for  the details logs 
		requestBody = apiRequest.getBody();
		pathParameters = apiRequest.getPathParameters();
		queryStringParameters = apiRequest.getQueryStringParameters();

		PerformanceBase performanceBase = new PerformanceBase("RequestTrace", "Handle-Request", slogger, requestCounter);
		performanceBase.start();
		performanceBase.setRequestBody(requestBody);

		try {

			// A missing headers map gives an empty string and an absent header gives null; the
			// length checks below treat both as no flag.
			final String warmEvent = reqHeaders != null ? reqHeaders.get(FUNCTION_WARMER) : "";
			requestId = reqHeaders != null ? reqHeaders.get(_REQUEST_ID):null;

			slogger.debug("warmeEvent :" + warmEvent);

			final String loadCacheEvent = reqHeaders != null ? reqHeaders.get(LOAD_CACHE) : "";

			slogger.debug("loadCacheEvent :" + loadCacheEvent);

			slogger.debug("getPath() :" + apiRequest.getPath());

			Boolean process = true;
			// Warm-up only refreshes pooled connections, and clearing process keeps the controller
			// from being called.
			if (warmEvent != null && warmEvent.length() > 0) {
				requestType ="Warm";
				performanceBase.setRequestType("WARM");
				ConnectionFactory.getInstance().renewConnections();
				process = false;
				

				// With pauseLambda fixed at 75 this sleep always runs, holding each warm-up call
				// for 75 ms.
				if ( pauseLambda < 100) {
					Thread.sleep(pauseLambda);
				}				
				apiResponse.setBody("WARMED");
			}
			//  if we are told to load the cache
			if (loadCacheEvent != null && loadCacheEvent.length() > 0) {
				// This branch does not exclude warm-up: a request carrying both headers runs both
				// branches and ends with the body CACHE_LOADED.
				requestType ="LoadCache";
				performanceBase.setRequestType("LOADCACHE");
				final String path = apiRequest.getPath();
				slogger.debug("path :" + path);
				final String method = apiRequest.getHttpMethod();
				final String body = apiRequest.getBody();
				String[] tables = null;
				// The body must be a JSON array of strings, for example ["a","b"] gives a
				// two-entry list. A null body gives an empty list, and malformed JSON falls into
				// the generic 500 catch.
				if (body != null) {
					tables = objectMapper.readValue(body, String[].class);
				}

				List<String> list = new ArrayList<String>();
				if (tables != null) {
					list = Arrays.asList(tables);
				}

				final RequestController controller = controllers.getController(method, path);
				controller.loadCache(list);
				process = false;
				apiResponse.setBody("CACHE_LOADED");

			}

			if (process) {
				requestType ="Regular";
				performanceBase.setRequestType(requestType);
				slogger.debug("process :" + process);
				slogger.debug("Start processing");

				// Defaults are set before the controller runs, so a null response body still
				// leaves status 200 and the JSON content type.
				headers.setHeader("StartTime", System.currentTimeMillis());
				headers.setHeader("Content-Type", "application/json");
				apiResponse.setStatusCode(200);
				apiResponse.setIsBase64Encoded(false);

				final String path = apiRequest.getPath();
				slogger.debug("path :" + path);
				final String method = apiRequest.getHttpMethod();
				slogger.debug("method :" + method);
				
				final RequestController controller = controllers.getController(method, path);
				
				controller.setRequestID(requestId);

				// The two-argument call yields the body object; the four-argument call then
				// supplies the response event that replaces apiResponse.
				ResponseBody response =controller.handleRequest(apiRequest , headers);

				apiResponse = controller.handleRequest(apiRequest, apiResponse, headers, context);
				// The id is read back after the controller runs, so whatever the controller holds
				// goes into the trace, the logs and the requestid header.
				requestId = controller.getRequestID();
				performanceBase.setRequestId(requestId);
				performanceBase.setResponseBody(response);

				Performance p1 = new Performance("Create response json from object", slogger);
				p1.start();
				
				// A non-null body overrides the default 200 with its own httpStatus; for example,
				// a ResponseErrorNotFound built with the two-argument constructor gives 404.
				if (response != null)
				{
					responseBody = objectMapper.writeValueAsString(response);
					apiResponse.setBody(responseBody);
					apiResponse.setStatusCode(response.getHttpStatus());
				}
				
				
				p1.end();

				// Converts nanoseconds to whole milliseconds, truncated: 45,900,000 ns elapsed
				// gives 45.
				final long totalTime = ((System.nanoTime() - startTime) / 1000000);
				headers.setHeader("FlowTime ms", totalTime);
				slogger.debug(String.format("FlowTime:  %1$s ms:", totalTime));
				
				// The success log records the status the client receives.
				slogger.info(RequestLogger.getSuccessDetailsJson(requestId, apiResponse.getStatusCode() != null ? apiResponse.getStatusCode() : 200, null, requestType , requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));	

			}

		} catch (final InvalidRequestException e) {
			
			// Client-side failures are logged at info level, and the exception supplies the status
			// and error code.
			slogger.info(RequestLogger.getInvalidRequestDetailsJson(requestId,  e.getHttpCode(), e, requestType , requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
			handleError(apiResponse, e.getHttpCode() , e.getMessage(), e.getErrorCode(),  requestId);

		} catch (final InternalServerError e) {

			slogger.error(RequestLogger.getErrorDetailsJson(requestId, e.getHttpCode() , e, requestType , requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
			  handleError(apiResponse, e.getHttpCode(), e.getMessage(), e.getErrorCode(), requestId);

		} catch (final Exception e) {
			// Any other failure, including a JSON parse error on a load-cache body, becomes a 500
			// with the code Error.
			slogger.error(RequestLogger.getErrorDetailsJson(requestId, 500, e, requestType , requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
			handleError(apiResponse, 500, e.getMessage(), _ERROR, requestId);

		} finally {
		
			// Runs on every path, including warm-up, load-cache and errors, so every response
			// carries these CORS headers.
			if (ACCESSCONTROLALLOWORIGIN != null && ACCESSCONTROLALLOWORIGIN.length()>0){
				headers.setHeader("Access-Control-Allow-Origin", ACCESSCONTROLALLOWORIGIN);
			}
			else {
				headers.setHeader("Access-Control-Allow-Origin", "*");
			}
			
			headers.setHeader("Access-Control-Allow-Headers" , "*");  
			headers.setHeader("Access-Control-Allow-Methods" , "*");  
			// A null requestId is sent as the text null, because setHeader passes values through
			// String.valueOf.
			headers.setHeader(_REQUEST_ID, requestId);
			
			//Before returning , record the performance. 
			try {
				// A serialization failure here is only logged and never changes the response being
				// returned.
				performanceBase.end();
				performanceBase.updateChildList();
				slogger.info(objectMapper.writeValueAsString(performanceBase));
			} catch (JsonProcessingException e) {
				slogger.error(RequestLogger.getErrorDetailsJson(requestId, 500, e, requestType , requestBody, responseBody, requestCounter, pathParameters, queryStringParameters));
			}
		}
		return apiResponse;
	}

	private static ObjectMapper getObjectMapper() {
    	return new ObjectMapper();
	}
	/**
	 * Writes a ResponseErrorBody built from the message, code, code label and id as the JSON body,
	 * with the given status. A null id falls back to the requestId field and a null label to
	 * Error. If writing fails, only the stack is logged and the body and status stay as they were.
	 */
	private void handleError(final APIGatewayProxyResponseEvent apiResponse, Integer code, String message,
			String messageCode, String requestIdIn) {
		try {
			String reqId = requestIdIn == null ? requestId : requestIdIn;
			messageCode = messageCode == null ? _ERROR:messageCode ;
			slogger.debug("handleError" + code + " "+ message);
			ResponseBody response = new ResponseErrorBody(message, code, messageCode, reqId); 
			apiResponse.setBody(objectMapper.writeValueAsString(response));
			apiResponse.setStatusCode(code);
		} catch (JsonProcessingException e) {
			slogger.error(ExceptionHandler.getStackDetails(e));
		}
	}

}
