/*
 * Base class for API Gateway request handlers. Subclasses override one of two handleRequest
 * overloads, and the class keeps a per-request ID that it also writes into the log4j2
 * ThreadContext so later log lines on the same thread carry it.
 */
package com.weltarix.lambda.common.controller;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.http.ApiResponseHeader;
import com.weltarix.lambda.common.http.ResponseBody;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;

public abstract class RequestController {
    
    private String requestID; //providedRequestId or aws generated.

    /**
     * Returns null unless a subclass overrides it.
     */
    public ResponseBody handleRequest(APIGatewayProxyRequestEvent apiRequest, ApiResponseHeader headers) throws InvalidRequestWarning,InternalServiceException {
        // Please write this method for non aws or legacy lambda request
        return null;
    };

    // seperate method for handling aws lambda request. Internal request will call the other method.
    public APIGatewayProxyResponseEvent handleRequest(APIGatewayProxyRequestEvent apiRequest, APIGatewayProxyResponseEvent apiResponse, ApiResponseHeader headers, Context context) throws InvalidRequestWarning,InternalServiceException {
        // Returns the response it was given, unchanged, unless a subclass overrides it.
        return apiResponse;
    }

    public String getRequestID() {
        return requestID;
    }

    /**
     * When the ID is null or empty, a random UUID takes its place, so "" becomes a 36-character
     * UUID string. The method returns the ID actually used so the caller can echo it. Because
     * ThreadContext is per thread, the value stays on that thread until the next call replaces it.
     */
    public String setRequestID(String requestIDIn) {
        this.requestID = requestIDIn;
        if(this.requestID == null || this.requestID.length() == 0){
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            this.requestID = randomUUIDString;
        }
        //log4j2 thread context 
        ThreadContext.put("RequestId", this.requestID);

        return this.requestID;
    }

    /**
     * A hook that does nothing by default, for subclasses that preload tables.
     */
    public void loadCache(List<String> tables){
        return;
    }


    
}
