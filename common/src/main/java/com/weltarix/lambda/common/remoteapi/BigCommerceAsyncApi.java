package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class BigCommerceAsyncApi<T> extends AsyncApi<T> {

	private static final Logger logger = LogManager.getLogger(BigCommerceAsyncApi.class);

	/**
	 * Instantiates a new big commerce async api.
	 *
	 * @param method    the method
	 * @param tokenPath the token path
	 * @param uri       the uri
	 * @param body      the body
	 * @throws InternalServiceException
	 */
	public BigCommerceAsyncApi(RequestMethod method, String uri, String tokenPath, String body)
			throws InternalServiceException {
		this(method, uri, tokenPath, null, body);
	}


	/**
	 * Instantiates a new big commerce async api.
	 *
	 * @param tokenPath the token path
	 * @param uri       the uri
	 * @throws InternalServiceException
	 */
	public BigCommerceAsyncApi(String uri, String tokenPath) throws InternalServiceException {
		this(null, uri, tokenPath, null, null);
	}

	/**
	 * Instantiates a new big commerce async api.
	 *
	 * @param method    the method
	 * @param tokenPath the token path
	 * @param uri       the uri
	 * @param headers   the headers
	 * @param body      the body
	 * @throws InternalServiceException
	 */
	public BigCommerceAsyncApi(RequestMethod method, String uri, String tokenPath, HashMap<String, String> headers,
			String body) throws InternalServiceException {
		super(method, uri, headers, body);
		// Reassigning the local does not affect what super stored; setHeaders below replaces it.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		SecretsManager sm = SecretsManager.getInstance();
		// The token is read from the secret store on every construction.
		String token = sm.getSecret(tokenPath);
		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", token != null ? token.length() : null);
		// Mutates the caller's map when one is passed; a null token is stored as a null header
		// value.
		headers.put("X-Auth-Token", token);
		setHeaders(headers);
	}

	/**
	 * Instantiates a new big commerce async api.
	 *
	 * @param tokenPath  the token path
	 * @param method     the method
	 * @param uriStr     the url str
	 * @param headers    the headers
	 * @param queryParms the query parms
	 * @param pathParms  the path parms
	 * @param body       the body
	 * @throws InternalServiceException
	 */
	public BigCommerceAsyncApi(String tokenPath, String method, String uriStr, Map<String, String> headers,
			Map<String, String> queryParms, Map<String, String> pathParms, String body) throws InternalServiceException {
		super(method, uriStr, headers, queryParms, pathParms, body);
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		// Same token lookup and header injection as the constructor above, but after path and
		// query parameters are resolved.
		SecretsManager sm = SecretsManager.getInstance();
		String token = sm.getSecret(tokenPath);
		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", token != null ? token.length() : null);
		headers.put("X-Auth-Token", token);
		setHeaders(headers);
	}

}
