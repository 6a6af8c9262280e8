/*
 * Fetches OAuth2 client-credentials tokens for the base class's per-path cache. refreshToken reads
 * the settings from the secret named by the token path, posts them, and turns access_token and
 * expires_in from the JSON answer into a Token. getInstance hands out one shared instance, so
 * every caller shares that one cache.
 */
package com.weltarix.lambda.common.auth;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Standard OAuth2 client-credentials grant: grant_type, client_id and client_secret go form-encoded
 * to the URI. The secret keys URI, CLIENTID and CLIENTSECRET are upper-case.
 */
public class oAuthClientCredentialLTO extends oAuthClientCredentialBase {

	private static final String _URI = "URI";
	private static final String _CLIENTID = "CLIENTID";
	private static final String _CLIENTSECRET = "CLIENTSECRET";

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Logger logger = LogManager.getLogger(oAuthClientCredentialLTO.class);

	private static oAuthClientCredentialLTO single_instance = null;

	private oAuthClientCredentialLTO() {

	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static oAuthClientCredentialLTO getInstance() {
		if (single_instance == null)
			single_instance = new oAuthClientCredentialLTO();
		return single_instance;
	}

	@Override
	public Token refreshToken(String tokenPath) throws InternalServiceException {
		logger.debug("Creating access token for tokenPath:" + tokenPath);
		// The token path is the secret's name, so each path can point at its own endpoint and
		// credentials.
		HashMap<String, String> configlist = SecretsManager.getInstance().getSecretKeyMap(tokenPath);
		String uri = configlist.get(_URI);
		try {
			// Each value is form-encoded before joining, e.g. "app 1" becomes "app+1" and "s&cret"
			// becomes "s%26cret", so an ampersand or space cannot break the body into extra
			// fields.
			String body = "grant_type=client_credentials&client_id=" + encode(configlist.get(_CLIENTID))
					+ "&client_secret=" + encode(configlist.get(_CLIENTSECRET));
			HttpRequest request = HttpRequest.newBuilder(new URI(uri))
					.header("Accept", "application/json")
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)).build();
			HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 is an error; the exception keeps that status as its http
			// code and the answer body in its message.
			if (response.statusCode() != 200) {
				throw new InternalServiceException("Error getting token: " + response.body(), response.statusCode());
			}
			Map<String, String> parameters = mapper.readValue(response.body(), new TypeReference<HashMap<String, String>>() {});
			// expires_in is handed over as text, which Token trims and parses as whole seconds.
			return new Token(parameters.get("access_token"), parameters.get("expires_in"));
		} catch (InternalServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new InternalServiceException("IOException for " + uri, e);
		}
	}

	/**
	 * String.valueOf turns a missing value into the text "null" instead of failing inside
	 * URLEncoder.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}
