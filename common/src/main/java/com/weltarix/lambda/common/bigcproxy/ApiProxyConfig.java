/*
 * Maps one entry of the proxy JSON config: a gateway path pattern and an HTTP method, which
 * ApiProxyDao lowercases and joins into a regex key, plus the target path sent to the remote API
 * and the request headers to pass on.
 */
package com.weltarix.lambda.common.bigcproxy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * Null fields are left out when this object is written back to JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "reqID", "Zipcode", "Products" })
public class ApiProxyConfig {
	@JsonProperty(value = "gatewaypath")
	private String gatewayPath;

	@JsonProperty(value = "method")
	private String method;

	@JsonProperty(value = "bigcpath")
	private String bigcPath;

	// Header names looked up in the incoming request map; a name absent from the request is still
	// put into the outgoing map, mapped to null.
	@JsonProperty(value = "forwardheaders")
	private List<String> forwardheaders;

	@Override
	public String toString() {
		return "ApiProxyConfig [gatewayPath=" + gatewayPath + ", bigcPath=" + bigcPath + "]";
	}

	public String getGatewayPath() {
		return gatewayPath;
	}

	public void setGatewayPath(String gatewayPath) {
		this.gatewayPath = gatewayPath;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getBigcPath() {
		return bigcPath;
	}

	public void setBigcPath(String bigcPath) {
		this.bigcPath = bigcPath;
	}

	public List<String> getForwardheaders() {
		return forwardheaders;
	}

	public void setForwardheaders(List<String> forwardheaders) {
		this.forwardheaders = forwardheaders;
	}

}
