package com.weltarix.lambda.example;

import com.weltarix.lambda.common.http.APIRequestHandler;

/** The Lambda function: one route, GET /stores. */
public class StoreHandler extends APIRequestHandler {

	public StoreHandler() {
		controllers.register("GET", "/stores", new StoresController());
	}
}
