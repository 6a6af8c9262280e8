/*
 * Fetches an access token by POSTing a JSON body of app name and secret key read from a secret,
 * and wraps the token with a lifetime also taken from that secret. refreshToken serializes
 * TokenRequest, sends it with JSON Accept and Content-Type headers and parses the reply into
 * TokenResponse. The token itself sits in the nested Response. A token is returned only for a 200
 * status with IsSuccess true; every other outcome inside the request step ends as an
 * InternalServiceException naming the URI. getInstance lazily creates the single instance.
 */
package com.weltarix.lambda.common.auth;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class oAuthClientCredentiaeMudra extends oAuthClientCredentialBase{

	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT = "Accept";
	private static final String _URI = "uri";
	private static final String _APP_NAME = "app_name";
	private static final String _SECRET_KEY = "secret_key";
	private static final String _DURATION = "duration";

	private oAuthClientCredentiaeMudra() {

	}

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Logger logger = LogManager.getLogger(oAuthClientCredentiaeMudra.class);

	private static oAuthClientCredentiaeMudra single_instance = null;

	public static oAuthClientCredentiaeMudra getInstance() {
		if (single_instance == null)
			single_instance = new oAuthClientCredentiaeMudra();
		return single_instance;
	}

	@Override
	public Token refreshToken(String tokenPath) throws InternalServiceException {
		logger.debug("Createing access token for tokenPath:" + tokenPath);

		HttpClient client = HttpClient.newHttpClient();
		SecretsManager secm = SecretsManager.getInstance();
		logger.debug("tokenPath:{}", tokenPath);
		HashMap<String, String> configlist = secm.getSecretKeyMap(tokenPath);
		String uri = configlist.get(_URI);
		logger.debug(" uri:{}", uri);
		String appName = configlist.get(_APP_NAME);
		logger.debug("_APP_NAME:{}", appName);
		String secretKey = configlist.get(_SECRET_KEY);
		// Kept as text and parsed later with Integer.parseInt, so it must hold a whole number.
		String duration = configlist.get(_DURATION);
		logger.debug("_DURATION:{}", duration);
		
		TokenRequest tr = new TokenRequest(appName, secretKey);
		try {

			URIBuilder uriBuilder = new URIBuilder(uri);
			
			HttpRequest.Builder builder = HttpRequest.newBuilder(uriBuilder.build());
			// With NON_NULL on TokenRequest, a missing app_name or secret_key is left out, e.g.
			// {"AppName":"a"} when the key is absent.
			String body=mapper.writeValueAsString(tr);
			builder.header(ACCEPT,APPLICATION_JSON);
			builder.header("Content-Type",APPLICATION_JSON);
			builder.POST(HttpRequest.BodyPublishers.ofString(body));
			HttpRequest request = builder.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			String responseBody = response.body();
			logger.debug("Token Response received with status:{}",response.statusCode());
			if (response.statusCode() == 200) {
				TokenResponse tokenResponse = mapper.readValue(responseBody, TokenResponse.class);
				// An absent IsSuccess leaves the Boolean null; unboxing it throws
				// NullPointerException, which the catch below wraps.
				if(tokenResponse.getIsSuccess()) {
					// A null Response object here throws as well, and a null or non-numeric
					// duration throws NumberFormatException.
					return new Token(tokenResponse.getResponse().getAuthToken(), Integer.parseInt(duration));
				}
			}
			// Reached for a non-200 status or IsSuccess false. Being inside the try, it is caught
			// below and rewrapped with the URI message, with the response body kept in the cause.
			throw new InternalServiceException("Error getting token: " + responseBody);
		} catch (Exception e) {
			// Any exception inside the try reaches callers as InternalServiceException, with the
			// original as its cause.
			throw new InternalServiceException("IOException for " + uri, e);
		}
	}

	

	/**
	 * Serialized as the request body under the keys AppName and SecretKey.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private static class TokenRequest {
		@JsonProperty("AppName")
		private String appName;
		@JsonProperty("SecretKey")
		private String secretKey;
		
		public TokenRequest(String appName, String secretKey) {
			this.appName=appName;
			this.secretKey=secretKey;
		}
		
		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getSecretKey() {
			return secretKey;
		}

		public void setSecretKey(String secretKey) {
			this.secretKey = secretKey;
		}

		
	}
	/**
	 * Reply envelope: refreshToken reads only IsSuccess, to decide success, and Response, which
	 * carries the token.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonPropertyOrder({
		"IsSuccess",
		"Messages",
		"ErrorCode",
		"Response"
	})
	private static class TokenResponse {

		@JsonProperty("IsSuccess")
		public Boolean isSuccess;
		public TokenResponse()  { }
		
		@JsonProperty("Messages")
		public List<String> messages = null;
		@JsonProperty("ErrorCode")
		public Integer errorCode;
		@JsonProperty("Response")
		public Response response;
		
		public Boolean getIsSuccess() {
			return isSuccess;
		}

		public void setIsSuccess(Boolean isSuccess) {
			this.isSuccess = isSuccess;
		}

		public List<String> getMessages() {
			return messages;
		}

		public void setMessages(List<String> messages) {
			this.messages = messages;
		}

		public Integer getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(Integer errorCode) {
			this.errorCode = errorCode;
		}

		public Response getResponse() {
			return response;
		}

		public void setResponse(Response response) {
			this.response = response;
		}

	}
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonPropertyOrder({
		"AuthToken",
	})
	private static class Response{
		@JsonProperty("AuthToken")
		private String authToken;
		public Response() { }
		public String getAuthToken() {
			return authToken;
		}

		public void setAuthToken(String authToken) {
			this.authToken = authToken;
		}
	}
	
}
