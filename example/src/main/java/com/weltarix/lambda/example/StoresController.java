/*
 * Answers GET /stores by reading the zip query parameter, validating it, and returning a body that
 * holds that zip and two store names built from its first three characters. For example, zip 12345
 * gives "Store 123-01" and "Store 123-02".
 */
package com.weltarix.lambda.example;

import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.weltarix.lambda.common.controller.RequestController;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.http.ApiResponseHeader;
import com.weltarix.lambda.common.http.ResponseBody;
import com.weltarix.lambda.common.util.RequestValidator;

import java.util.Map;

/** GET /stores?zip=NNNNN: checks the zip and answers with the stores near it. */
public class StoresController extends RequestController {

	public static class StoresResponse extends ResponseBody {
		public String zip;
		public String[] stores;
	}

	@Override
	public ResponseBody handleRequest(APIGatewayProxyRequestEvent apiRequest, ApiResponseHeader headers)
			throws InvalidRequestWarning {
		Map<String, String> query = apiRequest.getQueryStringParameters();
		// The query map is null when the request has no query string, in which case the validator
		// receives a null zip.
		String zip = query != null ? query.get("zip") : null;
		RequestValidator.validateZip(zip, true);
		StoresResponse response = new StoresResponse();
		response.zip = zip;
		// substring(0, 3) needs a zip of at least three characters, so this line depends on
		// validateZip throwing for anything shorter or null.
		response.stores = new String[] { "Store " + zip.substring(0, 3) + "-01", "Store " + zip.substring(0, 3) + "-02" };
		return response;
	}
}
