/*
 * Maps an HTTP response to exceptions whose message names the caller's context. A null response or
 * any status of 500 or above raises InternalServiceException, and 300 through 499 raises
 * InvalidRequestWarning. Any lower status, 2xx included, returns normally.
 */
package com.weltarix.lambda.common.util;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.net.http.HttpResponse;

public class HttpResponseValidation {

	public static void httpStatusCheck(HttpResponse<String> httpResponse, String context)
			throws InternalServiceException, InvalidRequestWarning {
		if (httpResponse != null) {
			Integer status = Integer.valueOf(httpResponse.statusCode());
			if (status.intValue() > 299 && status.intValue() < 500) {
				throw new InvalidRequestWarning("Warning in " + context + " http call returned from:"
						+ httpResponse.uri() + "  with status:" + status);
			} else if (status.intValue() > 499) {

				throw new InternalServiceException("Error in " + context + " http call returned from:"
						+ httpResponse.uri() + "  with status:" + status);

			} else {
				return;
			}
		} else {
			throw new InternalServiceException("Error in " + context + " http call returned null httpResponse");
		}
	}

}
