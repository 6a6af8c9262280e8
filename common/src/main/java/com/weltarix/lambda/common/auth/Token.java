package com.weltarix.lambda.common.auth;

/**
 * An access token and the moment it expires. A missing lifetime makes it expired at once, so it is
 * fetched again on the next use.
 */
public class Token {

	private final String token;
	private final long expiresAtMillis;

	public Token(String token, Integer expiresInSeconds) {
		this.token = token;
		// Multiplying by 1000L widens to long, so large lifetimes do not overflow int. For
		// example, 3600 gives now plus 3,600,000 ms.
		this.expiresAtMillis = expiresInSeconds == null ? 0 : System.currentTimeMillis() + expiresInSeconds * 1000L;
	}

	public Token(String token, String expiresInSeconds) {
		// Surrounding spaces are trimmed. Non-numeric text throws NumberFormatException.
		this(token, expiresInSeconds == null ? null : Integer.valueOf(expiresInSeconds.trim()));
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAtMillis;
	}
}
