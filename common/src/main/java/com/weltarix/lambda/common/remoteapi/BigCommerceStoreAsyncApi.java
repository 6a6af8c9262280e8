package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.utils.StringUtils;

public class BigCommerceStoreAsyncApi<T> extends AsyncApi<T> {

	/************* Constants used for call identity *****************/

	private static final String _TOKEN = "token";
	private static final String _BASEURL = "baseurl";
	private static final Logger logger = LogManager.getLogger(BigCommerceStoreAsyncApi.class);

	/**
	 * Instantiates a new big commerce store async api.
	 *
	 * @param tokenPath  the token path
	 * @param method     the method
	 * @param url        the url, relative to the store base url
	 * @param headers    the headers
	 * @param queryParms the query parms
	 * @param pathParms  the path parms
	 * @param body       the body
	 * @throws InternalServiceException
	 */
	public BigCommerceStoreAsyncApi(String tokenPath, String method, String url, Map<String, String> headers,
			Map<String, String> queryParms, Map<String, String> pathParms, String body) throws InternalServiceException {

		SecretsManager sm = SecretsManager.getInstance();
		// The secret must be a key map holding both "token" and "baseurl"; a blank value stops
		// construction.
		HashMap<String, String> config = sm.getSecretKeyMap(tokenPath);
		String token = config.get(_TOKEN);
		String baseUrl = config.get(_BASEURL);
		if (StringUtils.isBlank(token)) {
			throw new InternalServiceException("token not found in :" + tokenPath);
		}
		if (StringUtils.isBlank(baseUrl)) {
			throw new InternalServiceException("baseUrl not found in :" + tokenPath);
		}

		// Exactly one slash joins the parts only if baseUrl has no trailing slash; "h/" + "x"
		// gives "h/x", "h/" + "/x" gives "h//x".
		String fullUri = url.startsWith("/") ? baseUrl + url : baseUrl + "/" + url;
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", token != null ? token.length() : null);
		headers.put("X-Auth-Token", token);
		setHeaders(headers);
		// Relies on the implicit no-arg super constructor, so all request fields are set here
		// through setters.
		setMethod(getRequestMethod(method));

		// Path parameters are filled before the query string is built, matching the order in
		// AsyncApi.
		fullUri = super.addPathParms(pathParms, fullUri);
		setUri(super.getURI(fullUri, queryParms));
		setBody(body);
	}
}
