/*
 * Fetches an access token by POSTing form-encoded credentials read from a secret, and wraps the
 * token with a lifetime also taken from that secret. refreshToken reads uri, username, password,
 * authtype and duration from the secret at tokenPath. It then builds the form body through encode,
 * logs the request headers, sends the request and parses a 200 response into TokenResponse. Any
 * failure inside the request step, a non-200 status included, leaves as an
 * InternalServiceException naming the URI. getInstance lazily creates the single instance;
 * getNoCertClient separately builds an HttpClient with its own TLS context.
 */
package com.weltarix.lambda.common.auth;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class oAuthClientCredentiaResponsys extends oAuthClientCredentialBase{
	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT = "Accept";
	private static final String _URI = "uri";
	private static final String _USER_NAME = "username";
	private static final String _PASSWORD = "password";
	private static final String _AUTH_TYPE = "authtype";
	private static final String _DURATION = "duration";

	private oAuthClientCredentiaResponsys() {

	}

	/**
	 * Shared Jackson mapper; with its default settings, a response field not declared on
	 * TokenResponse makes readValue fail.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Logger logger = LogManager.getLogger(oAuthClientCredentiaResponsys.class);

	private static oAuthClientCredentiaResponsys single_instance = null;

	public static oAuthClientCredentiaResponsys getInstance() {
		if (single_instance == null)
			single_instance = new oAuthClientCredentiaResponsys();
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
		String username = configlist.get(_USER_NAME);
		logger.debug("_USER_NAME:{}", username);
		String password = configlist.get(_PASSWORD);
		String authType = configlist.get(_AUTH_TYPE);
		logger.debug("_AUTH_TYPE:{}", authType);
		String duration = configlist.get(_DURATION);
		logger.debug("_DURATION:{}", duration);
		
		// Only the getters of this object are used, to build the form body; its JSON annotations
		// do not shape the request.
		TokenRequest tr = new TokenRequest(username, password, authType);
		
		try {

			URIBuilder uriBuilder = new URIBuilder(uri);
			
			HttpRequest.Builder builder = HttpRequest.newBuilder(uriBuilder.build());
			
			builder.header("Content-Type","application/x-www-form-urlencoded");
			// Values are URL-encoded. A missing value is sent as the text "null".
			String body="auth_type="+encode(tr.getAuthType())+"&user_name="+encode(tr.getUserName())+"&password="+encode(tr.getPassword());
			builder.POST(HttpRequest.BodyPublishers.ofString(body));
			HttpRequest request = builder.build();
			// Logs every header name and value of the built request; only Content-Type is set
			// explicitly above.
			Map<String, List<String>> hearderMap = request.headers().map();
			for (String key : hearderMap.keySet()) {
				logger.debug("-header:{}", key);
				for (String v : hearderMap.get(key)) {
					logger.debug("--value:{}", v);
				}
			}
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			String responseBody = response.body();
			logger.debug("Token Success....");
			if (response.statusCode() == 200) {
				TokenResponse tokenResponse = mapper.readValue(responseBody, TokenResponse.class);
				// duration must hold a whole number; a null or non-numeric value throws
				// NumberFormatException, which the catch below wraps.
				return new Token(tokenResponse.getAuthToken(), Integer.parseInt(duration));
			} else {
				// Thrown inside the try, so the catch replaces it with the "IOException for"
				// message and keeps it as the cause.
				throw new InternalServiceException("Error getting token " + responseBody);
			}
		} catch (Exception e) {
			// Catches every exception from the try, including the one thrown for a non-200 status,
			// and wraps it with the URI in the message.
			throw new InternalServiceException("IOException for " + uri, e);
		}
	}
	
	/**
	 * Form-encodes with UTF-8, so spaces become '+' and reserved characters become %XX escapes.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	/**
	 * Initializing with null key managers and trust managers makes the context use the default
	 * ones, and the returned client uses that context for TLS.
	 */
	public static HttpClient getNoCertClient() throws InternalServiceException {
			SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, new SecureRandom());
				return HttpClient.newBuilder().sslContext(sslContext).build();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				throw new InternalServiceException("NoSuchAlgorithmException ",e);
			} catch (KeyManagementException e) {
				e.printStackTrace();
				throw new InternalServiceException("KeyManagementException",e);
			}
	}

	

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private static class TokenRequest {
		@JsonProperty("user_name")
		private String userName;
		@JsonProperty("password")
		private String password;
		@JsonProperty("auth_type")
		private String authType;
		
		public TokenRequest(String userName, String password, String authType) {
			this.userName=userName;
			this.password=password;
			this.authType=authType;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getAuthType() {
			return authType;
		}

		public void setAuthType(String authType) {
			this.authType = authType;
		}
	}

	
	/**
	 * Maps the token response; refreshToken reads only authToken from it.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private static class TokenResponse {

		@JsonProperty("authToken")
		private String authToken;
		@JsonProperty("issuedAt")
		private String issuedAt;
		@JsonProperty("endPoint")
		private String endPoint;

		public String getAuthToken() {
			return authToken;
		}

		public void setAuthToken(String authToken) {
			this.authToken = authToken;
		}

		public String getIssuedAt() {
			return issuedAt;
		}

		public void setIssuedAt(String issuedAt) {
			this.issuedAt = issuedAt;
		}

		public String getEndPoint() {
			return endPoint;
		}

		public void setEndPoint(String endPoint) {
			this.endPoint = endPoint;
		}
	}
	
}
