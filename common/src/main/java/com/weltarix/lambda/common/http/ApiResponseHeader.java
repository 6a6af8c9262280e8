/*
 * Collects response headers as strings in a map that is handed to an API Gateway response at
 * construction, so callers can add headers of any value type.
 */
package com.weltarix.lambda.common.http;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Wraps APIResponse to make it easy  to set headers
public class ApiResponseHeader
{

	HashMap<String, String> headers = new HashMap<String, String>();
	APIGatewayProxyResponseEvent response;

	private static final Logger logger = LogManager.getLogger(ApiResponseHeader.class);
	public ApiResponseHeader(APIGatewayProxyResponseEvent response)
	{
		this.response = response;
		response.setHeaders(headers);
	}
	
	/**
	 * Values pass through String.valueOf, so 45L becomes "45" and null becomes "null"; a repeated
	 * key replaces the earlier value.
	 */
	public void setHeader ( String key, Object o)
	{
		logger.debug("setHeader key: {} Value: {}", key, o);

		//convert object to string
		headers.put(key, String.valueOf(o));
	}
	
	public String getHeader ( String key)
	{
		logger.debug("getHeader key: {}",key);
		return headers.get(key);
	}

}
