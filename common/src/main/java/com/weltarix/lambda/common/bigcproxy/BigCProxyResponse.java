/*
 * Holds any object under the JSON property "body" as a ResponseBody; the no-argument constructor
 * leaves it null.
 */
package com.weltarix.lambda.common.bigcproxy;

import com.weltarix.lambda.common.http.ResponseBody;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BigCProxyResponse extends ResponseBody {
	@JsonProperty(value = "body")
	private Object body;
	
	public BigCProxyResponse() {

	}

	public BigCProxyResponse(Object body) {
		this.body = body;

	}

}
