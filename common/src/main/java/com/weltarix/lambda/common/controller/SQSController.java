/*
 * Base for handlers of single SQS messages. Subclasses implement processMessage, and handleRequest
 * wraps it so that any InvalidRequestException it throws carries this controller's request ID. The
 * ID is set through setRequestID, which also puts it into the log4j2 ThreadContext.
 */
package com.weltarix.lambda.common.controller;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.SQSEvent;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;

public abstract class SQSController{
    
    private String requestID; //providedRequestId or aws generated.

    public abstract Void processMessage(SQSEvent.SQSMessage msg, Context context) throws InvalidRequestWarning,InternalServiceException ;

    public Void handleRequest(SQSEvent.SQSMessage msg, Context context) throws InvalidRequestWarning, InternalServiceException {
        // Only InvalidRequestException gets the ID before it is rethrown; other exceptions pass
        // through unchanged. If setRequestID was never called, the ID attached is null.
        try{
            return processMessage(msg, context);
        } catch( InvalidRequestException e){
            e.setRequestId(this.requestID);
            throw e;
        }
    };

    public String getRequestId() {
        return requestID;
    }

    public String setRequestID(String requestIDIn) {
        this.requestID = requestIDIn;
        // A null or empty incoming ID is replaced by a random UUID, so the returned and logged ID
        // is never empty.
        if(this.requestID == null || this.requestID.length() == 0){
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString();
            this.requestID = randomUUIDString;
        }
        //log4j2 thread context 
        ThreadContext.put("RequestId", this.requestID);

        return this.requestID;
    }

}
