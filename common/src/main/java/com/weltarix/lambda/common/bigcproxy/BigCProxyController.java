/*
 * Serves a gateway request by handing its path, method, headers, query and path parameters and
 * body to ApiProxyDao, then copying the remote reply back. The reply's status code and body go
 * into the given response event unchanged, and each reply header goes into the supplied
 * ApiResponseHeader. The controller is a lazily created singleton, and it shares one static
 * ApiProxyDao.
 */
package com.weltarix.lambda.common.bigcproxy;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.weltarix.lambda.common.controller.RequestController;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.http.ApiResponseHeader;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigCProxyController extends RequestController {
	private static final Logger logger = LogManager.getLogger(BigCProxyController.class);
	private static final ApiProxyDao dao = new ApiProxyDao();

	private BigCProxyController() {
	}

	private static BigCProxyController single_instance = null;

	public static BigCProxyController getInstance() {
		if (single_instance == null) {
			single_instance = new BigCProxyController();
		}

		return single_instance;
	}

	/**
	 * Nothing to preload here, because routes are read by ApiProxyDao on its first call.
	 */
	@Override
	public void loadCache(List<String> tables) {

	}

	@Override
	public APIGatewayProxyResponseEvent handleRequest(APIGatewayProxyRequestEvent apiRequest,
			APIGatewayProxyResponseEvent apiResponse, ApiResponseHeader headers, Context context)
			throws InvalidRequestWarning, InternalServiceException {
		setRequestID(null);
		String requestBody = apiRequest.getBody();
		logger.debug("Request Body Received:{}", requestBody);

		String body = apiRequest.getBody();

		Map<String, String> requestHeader = apiRequest.getHeaders();
		logger.debug("requestHeader:{}", requestHeader);

		Map<String, String> queryParms = apiRequest.getQueryStringParameters();
		logger.debug("queryParms:{}", queryParms);

		String httpMethod = apiRequest.getHttpMethod();
		logger.debug("httpMethod:{}", httpMethod);

		String path = apiRequest.getPath();
		logger.debug("path:{}", path);

		Map<String, String> pathParms = apiRequest.getPathParameters();
		logger.debug("pathParms:{}", pathParms);

		// Any InternalServiceException from a missing route or a failed config read propagates out
		// of this method.
		HttpResponse<String> httpResponse = dao.callBigCApi(path, httpMethod, pathParms, requestHeader, queryParms,
				body);

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

		String responseBody =httpResponse.body();

		logger.debug("responseBody:{}", responseBody);
		
		
		try {
			// Writing a String through the mapper yields it as a quoted, escaped JSON string,
			// which is used only in this debug log; a failure is printed and does not stop the
			// response.
			logger.debug("mapper.writeValueAsString(responseObj):{}", mapper.writeValueAsString(responseBody));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		apiResponse.setBody(responseBody);
		apiResponse.setStatusCode(httpResponse.statusCode());
		
		
		Map<String,List<String>> headerMap = httpResponse.headers().map();
		
		// Multi-valued headers are joined with commas, so values "a" and "b" under one name become
		// "a,b".
		for(String key : headerMap.keySet()) {
			logger.debug("key:{}", key);
			List<String> slist = headerMap.get(key);
			String value = String.join(",", slist);
			headers.setHeader(key, value);
		}

		

		return apiResponse;
	}

}
