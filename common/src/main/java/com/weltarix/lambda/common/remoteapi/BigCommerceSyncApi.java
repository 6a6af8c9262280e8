package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class BigCommerceSyncApi extends SyncApi {

	private static final Logger logger = LogManager.getLogger(BigCommerceSyncApi.class);

	/**
	 * Instantiates a new big commerce sync api.
	 *
	 * @param method    the method
	 * @param tokenPath the token path
	 * @param uri       the uri
	 * @param body      the body
	 * @throws InternalServiceException
	 */
	public BigCommerceSyncApi(RequestMethod method, String uri, String tokenPath, String body)
			throws InternalServiceException {
		this(method, uri, tokenPath, null, body);
	}

	/**
	 * Instantiates a new big commerce sync api.
	 *
	 * @param method    the method
	 * @param tokenPath the token path
	 * @param uri       the uri
	 * @param headers   the headers
	 * @param body      the body
	 * @throws InternalServiceException
	 */
	public BigCommerceSyncApi(String method, String uri, String tokenPath, Map<String, String> headers, String body)
			throws InternalServiceException {
		// The superclass receives the caller's map, which may be null; setHeaders below replaces
		// it.
		super(method, uri, headers, body);
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		SecretsManager sm = SecretsManager.getInstance();
		// A null token is not rejected and is placed into the headers as is.
		String token = sm.getSecret(tokenPath);
		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", token != null ? token.length() : null);
		// When the caller passed a map, it is modified in place and keeps the token afterwards.
		headers.put("X-Auth-Token", token);
		setHeaders(headers);
	}

	/**
	 * Instantiates a new big commerce sync api.
	 *
	 * @param tokenPath  the token path
	 * @param method     the method
	 * @param uriStr     the uri str
	 * @param headers    the headers
	 * @param queryParms the query parms
	 * @param pathParms  the path parms
	 * @param body       the body
	 * @throws InternalServiceException
	 */
	public BigCommerceSyncApi(String tokenPath, String method, String uriStr, Map<String, String> headers,
			Map<String, String> queryParms, Map<String, String> pathParms, String body) throws InternalServiceException {
		// Path and query parameters are resolved by the superclass before the token header is
		// added.
		super(method, uriStr, headers, queryParms, pathParms, body);
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		SecretsManager sm = SecretsManager.getInstance();
		String token = sm.getSecret(tokenPath);
		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", token != null ? token.length() : null);
		// Overwrites any X-Auth-Token the caller supplied.
		headers.put("X-Auth-Token", token);
		setHeaders(headers);
	}

	/**
	 * Instantiates a new big commerce sync api.
	 *
	 * @param method    the method
	 * @param tokenPath the token path
	 * @param uri       the uri
	 * @param headers   the headers
	 * @param body      the body
	 * @throws InternalServiceException
	 */
	public BigCommerceSyncApi(RequestMethod method, String uri, String tokenPath, Map<String, String> headers,
			String body) throws InternalServiceException {
		// Same as the String-method overload but takes the enum, so no name lookup is done.
		super(method, uri, headers, body);
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		SecretsManager sm = SecretsManager.getInstance();
		String token = sm.getSecret(tokenPath);
		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", token != null ? token.length() : null);
		// Mutates a caller-supplied map; a null token still becomes a header value.
		headers.put("X-Auth-Token", token);
		setHeaders(headers);
	}
}
