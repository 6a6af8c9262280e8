package com.weltarix.lambda.common.auth;

import com.weltarix.lambda.common.exception.InternalServiceException;

import java.util.HashMap;

/**
 * Token factory base: holds one token per token path and refreshes it once it has expired.
 */
public abstract class oAuthClientCredentialBase {

	private final HashMap<String, Token> tokens = new HashMap<>();

	public abstract Token refreshToken(String tokenPath) throws InternalServiceException;

	/**
	 * Synchronized, so concurrent callers share one refresh per path. A failed refresh throws
	 * before put and leaves the old entry in place.
	 */
	public synchronized String getToken(String tokenPath) throws InternalServiceException {
		Token token = tokens.get(tokenPath);
		if (token == null || token.isExpired()) {
			token = refreshToken(tokenPath);
			tokens.put(tokenPath, token);
		}
		return token.getToken();
	}
}
