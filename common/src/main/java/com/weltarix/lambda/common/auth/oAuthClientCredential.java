/*
 * Fetches an OAuth client-credentials token. refreshToken reads URI, CLIENTID, USERNAME and
 * PASSWORD from the secret at tokenPath and POSTs a form body with grant_type=client_credentials
 * and the client id. It authenticates with a Basic header built from the username and password.
 * The JSON reply is read as a flat string map, and its access_token and expires_in go into the
 * Token. getInstance lazily creates the single instance.
 */
package com.weltarix.lambda.common.auth;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class oAuthClientCredential  extends oAuthClientCredentialBase{

	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT = "Accept";
	private static final String _URI = "URI";
	private static final String _CLIENTID = "CLIENTID";
	private static final String _USERNAME = "USERNAME";
	private static final String _PASSWORD = "PASSWORD";

	private oAuthClientCredential() {

	}

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Logger logger = LogManager.getLogger(oAuthClientCredential.class);

	private static oAuthClientCredential single_instance = null;

	public static oAuthClientCredential getInstance() {
		if (single_instance == null)
			single_instance = new oAuthClientCredential();
		return single_instance;
	}

	/**
	 * A status other than 200 throws. A 200 body that parses as a JSON object becomes a Token, with
	 * null values for missing access_token or expires_in.
	 */
	@Override
	public Token refreshToken(String tokenPath) throws InternalServiceException {
		logger.debug("Createing access token for tokenPath:" + tokenPath);

		HttpClient client = HttpClient.newHttpClient();
		SecretsManager secm = SecretsManager.getInstance();
		HashMap<String, String> configlist = secm.getSecretKeyMap(tokenPath);
		String uri = configlist.get(_URI);
		String clientId= configlist.get(_CLIENTID);
		
		try {

			URIBuilder uriBuilder = new URIBuilder(uri);
			
			HttpRequest.Builder builder = HttpRequest.newBuilder(uriBuilder.build());
			
			// The client id is appended as is, without URL encoding.
			String body="grant_type=client_credentials&client_id="+clientId;
			
			// A missing USERNAME or PASSWORD becomes the text "null" in the joined pair, e.g.
			// "null:pw"; getBytes uses the platform default charset.
			String username_password=configlist.get(_USERNAME)+":"+configlist.get(_PASSWORD);
			String token=Base64.getEncoder().encodeToString(username_password.getBytes());
			builder.header(ACCEPT,APPLICATION_JSON);
			builder.header("Authorization", "Basic "+token);
			builder.header("Content-Type","application/x-www-form-urlencoded");
			builder.POST(HttpRequest.BodyPublishers.ofString(body));
			HttpRequest request = builder.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			String responseBody = response.body();
			// This throw is inside the try, so the catch rewraps it as "IOException for" plus the
			// URI, with this exception as the cause.
			if (response.statusCode() != 200) {
				throw new InternalServiceException("Error getting token " + responseBody);
			}
			Map<String, String> parameters = mapper.readValue(
					responseBody, new TypeReference<HashMap<String, String>>() {});
			// expires_in is passed on as the string read from the map; it is not parsed to a
			// number here.
			return new Token(parameters.get("access_token"), parameters.get("expires_in"));
		} catch (Exception e) {
			throw new InternalServiceException("IOException for " + uri, e);
		}
	}

}
