package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.utils.StringUtils;

public class BigCommerceStoreSyncApi extends SyncApi {

	/************* Constants used for call identity *****************/

	private static final String _TOKEN = "token";
	private static final String _BASEURL = "baseurl";
	private static final Logger logger = LogManager.getLogger(BigCommerceStoreSyncApi.class);

	/**
	 * Instantiates a new big commerce store sync api.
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
	public BigCommerceStoreSyncApi(String tokenPath, String method, String url, Map<String, String> headers,
			Map<String, String> queryParms, Map<String, String> pathParms, String body)
			throws InternalServiceException {

		SecretsManager sm = SecretsManager.getInstance();
		// Both "token" and "baseurl" must be present and non-blank in the secret's key map, or
		// construction fails.
		HashMap<String, String> config = sm.getSecretKeyMap(tokenPath);
		String token = config.get(_TOKEN);
		String baseUrl = config.get(_BASEURL);
		if (StringUtils.isBlank(token)) {
			throw new InternalServiceException("token not found in :" + tokenPath);
		}
		if (StringUtils.isBlank(baseUrl)) {
			throw new InternalServiceException("baseUrl not found in :" + tokenPath);
		}
		
		// A leading slash on url avoids a doubled separator; a trailing slash on baseUrl is not
		// trimmed.
		String fullUri =url.startsWith("/") ? baseUrl+url : baseUrl + "/" + url;
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", token != null ? token.length() : null);
		// Adds the token to the caller's map when one is passed, so that map is changed too.
		headers.put("X-Auth-Token", token);
		setHeaders(headers);
		// All fields are set through setters after the implicit no-arg SyncApi constructor has
		// run.
		setMethod(getRequestMethod(method));
		
		fullUri = super.addPathParms(pathParms, fullUri);
		setUri(super.getURI(fullUri, queryParms));
		setBody(body);

	}
}
