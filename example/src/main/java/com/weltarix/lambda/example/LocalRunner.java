/*
 * LocalContext supplies fixed values in place of those the Lambda service would report: a random
 * request ID, 30000 remaining milliseconds however much time has passed, and a 512 MB limit. Its
 * logger writes to standard error, so standard output carries only the response JSON.
 */
package com.weltarix.lambda.example;

import com.amazonaws.services.lambda.runtime.ClientContext;
import com.amazonaws.services.lambda.runtime.CognitoIdentity;
import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.LambdaLogger;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.UUID;

/**
 * Does the Lambda host's part: reads an API Gateway proxy event from the JSON file named on the
 * command line, calls the handler with a minimal Context and prints the response event as JSON.
 */
public class LocalRunner {

	public static void main(String[] args) throws Exception {
		// Ignoring unknown properties lets event files with fields the event class lacks still
		// load. The same mapper writes the response.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The file name is required: with no argument, args[0] throws
		// ArrayIndexOutOfBoundsException.
		APIGatewayProxyRequestEvent event = mapper.readValue(new File(args[0]), APIGatewayProxyRequestEvent.class);
		APIGatewayProxyResponseEvent response = new StoreHandler().handleRequest(event, new LocalContext());
		System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response));
	}

	static class LocalContext implements Context {
		/**
		 * Each LocalContext has its own ID, and main makes one context per run.
		 */
		private final String requestId = UUID.randomUUID().toString();

		public String getAwsRequestId() { return requestId; }
		public String getLogGroupName() { return "local"; }
		public String getLogStreamName() { return "local"; }
		public String getFunctionName() { return "stores"; }
		public String getFunctionVersion() { return "$LATEST"; }
		public String getInvokedFunctionArn() { return "local"; }
		public CognitoIdentity getIdentity() { return null; }
		public ClientContext getClientContext() { return null; }
		public int getRemainingTimeInMillis() { return 30000; }
		public int getMemoryLimitInMB() { return 512; }
		public LambdaLogger getLogger() {
			return new LambdaLogger() {
				// print adds no line break, so messages without their own newline run together.
				public void log(String message) { System.err.print(message); }
				public void log(byte[] message) { System.err.write(message, 0, message.length); }
			};
		}
	}
}
