package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.ExceptionHandler;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a single HTTP call sent on a shared HttpClient; call sendAsync before any get, or
 * responseFuture is null.
 */
public class AsyncApi<T> extends RemoteApi {

	/************* Constants used for call identity *****************/
	private static final String APPLICATION_JSON = "application/json";
	private static final String ACCEPT = "Accept";

	private static final Logger logger = LogManager.getLogger(AsyncApi.class);

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final HttpClient client = HttpClient.newHttpClient();

	private CompletableFuture<HttpResponse<String>> responseFuture;
	private RequestMethod method;
	private URI uri;
	private Map<String, String> headers;
	private String body;

	public AsyncApi() {

	}
	/**
	 * Instantiates a new async api.
	 *
	 * @param method the method
	 * @param uri    the uri
	 * @param body   the body
	 * @throws InternalServiceException
	 */
	public AsyncApi(RequestMethod method, String uri, String body)
			throws InternalServiceException {
		this(method, uri, null, body);
	}

	/**
	 * Instantiates a new async api. The token path is not used.
	 *
	 * @param uri the uri
	 * @throws InternalServiceException
	 */
	public AsyncApi(String uri, String tokenPath) throws InternalServiceException {
		// The token path is ignored, and method stays null, so the request defaults to GET when
		// sent.
		this(null, uri, null, null);
	}

	/**
	 * Instantiates a new async api.
	 *
	 * @param method  the method
	 * @param uriStr  the uri str
	 * @param headers the headers
	 * @param body    the body
	 * @throws InternalServiceException
	 */
	public AsyncApi(RequestMethod method, String uriStr, HashMap<String, String> headers, String body)
			throws InternalServiceException {
		this(method, uriStr, headers, null, null, body);
	}

	/**
	 * Instantiates a new async api.
	 *
	 * @param method     the method
	 * @param headers    the headers
	 * @param body       the body
	 * @param queryParms the query parms
	 * @param uriStr     the uri str
	 * @param pathParms  the path parms
	 * @throws InternalServiceException
	 */
	public AsyncApi(RequestMethod method, String uriStr, Map<String, String> headers,
			Map<String, String> queryParms, Map<String, String> pathParms, String body)
			throws InternalServiceException {
		this.method = method;
		// Path parameters are substituted before query parameters are appended, so placeholders in
		// the query are never replaced.
		uriStr = addPathParms(pathParms, uriStr);
		this.uri = getURI(uriStr, queryParms);
		this.headers = headers;
		this.body = body;
	}

	/**
	 * Instantiates a new async api.
	 *
	 * @param uriStr     the uri str
	 * @param methodName the method name
	 * @param headers    the headers
	 * @param body       the body
	 * @param queryParms the query parms
	 * @param pathParms  the path parms
	 * @throws InternalServiceException
	 */
	public AsyncApi(String methodName, String uriStr, Map<String, String> headers, Map<String, String> queryParms,
			Map<String, String> pathParms, String body) throws InternalServiceException {
		this.method = getRequestMethod(methodName);
		uriStr = addPathParms(pathParms, uriStr);
		this.uri = getURI(uriStr, queryParms);
		this.headers = headers;
		this.body = body;
	}

	/**
	 * Send async.
	 *
	 * @return the completable future
	 */
	public CompletableFuture<HttpResponse<String>> sendAsync() {
		return sendAsync(defaultTimeOutSeconds);
	}

	/**
	 * Send async.
	 *
	 * @return the completable future
	 */
	public CompletableFuture<HttpResponse<String>> sendAsync(Integer timeout) {
		logger.debug("AP call to uri {}", this.uri);
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
		builder.header(ACCEPT, APPLICATION_JSON);
		// Both spellings are checked because the map is case-sensitive; other casings still get a
		// second Content-Type. With no header map the JSON type is set too.
		if (headers == null || (!headers.containsKey("Content-Type") //
				&& !headers.containsKey("content-type"))) {
			builder.header("Content-Type", APPLICATION_JSON);
		}
		logger.debug("headers found with size {}", headers != null ? headers.size() : null);

		if (headers != null && headers.size() > 0)
			for (String key : headers.keySet())
				builder.header(key, headers.get(key));

		builder.version(HttpClient.Version.HTTP_2);

		logger.debug("timeout set to {} Seconds", timeout);
		// Throws NullPointerException if timeout is null.
		builder.timeout(Duration.ofSeconds(timeout.intValue()));

		if (this.method == null) {
			// The default is stored in the field, so later sends and getMethod also see GET.
			method = RequestMethod.GET;
		}
		logger.debug("method is  {}", this.method);
		logger.debug("body is  {}", this.body);

		switch (method) {
		case GET:
			builder.GET();
			break;
		case POST:
			// A null body passed to ofString throws NullPointerException for POST and PUT.
			builder.POST(HttpRequest.BodyPublishers.ofString(this.body));
			break;
		case PUT:
			builder.PUT(HttpRequest.BodyPublishers.ofString(this.body));
			break;
		case DELETE:
			builder.DELETE();
			break;
		// Any other method, such as PATCH, is silently sent as GET.
		default:
			builder.GET();
			break;
		}

		HttpRequest request = builder.build();
		// The future is kept in the field so get can wait on it and retries can replace it.
		responseFuture = client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
		logger.debug("SendAsync Complete");
		return responseFuture;
	}

	/**
	 * Gets the.
	 *
	 * @param valueType the class of the response object
	 * @return the t
	 * @throws InternalServiceException
	 */
	public T get(Class<T> valueType) throws InternalServiceException {

		// Wraps a raw class in a TypeReference so both get overloads share one deserialization
		// path.
		TypeReference<T> typeRef = new TypeReference<T>() {
			@Override
			public Type getType() {
				return valueType;
			}
		};
		return get(typeRef);
	}

	/**
	 * Gets the.
	 *
	 * @param valueType the type reference of the response object
	 * 
	 * @return the t, or null when the response status is 404
	 * @throws InternalServiceException
	 */
	public T get(TypeReference<T> valueType) throws InternalServiceException {

		T responseObj = null;
		logger.debug("Class type received {}", valueType.getType().getTypeName());
		HttpResponse<String> response = null;

		try {
			int i = 0;
			// Allows up to _CALL_RETRIES + 1 waits; each failure calls retry and resends with the
			// default timeout.
			while (i <= _CALL_RETRIES) {
				try {
					response = responseFuture.get();
					break;
				} catch (Exception e) {
					retry(i, e, uri, logger);
					this.sendAsync();
				}
				i++;
			}

			// If every attempt failed without retry throwing, response is null and the
			// NullPointerException is rethrown as InternalServiceException.
			int status = response.statusCode();
			logger.debug("HTTP response status {}", status);
			// Only 2xx bodies are parsed; a 404 returns null, anything else throws.
			if (status > 199 && status < 300) {
				String body = response.body();
				logger.debug("HTTP response body {}", body);
				responseObj = mapper.readValue(body, valueType);
			} else if (status == 404) {
				responseObj = null;
			} else {
				// error
				throw new InternalServiceException(
						"Error returned calling uri:" + this.uri + " with http status code:" + status);
			}
		} catch (Exception e) {
			// Catches the non-2xx exception thrown just above too, so it is logged and wrapped a
			// second time.
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException(
					"Error returned calling uri:" + this.uri + " error message:" + e.getMessage(), e);
		}
		return responseObj;

	}

	/**
	 * Returns the raw response for any status, without retries; only a failed future raises an
	 * exception.
	 */
	public HttpResponse<String> get() throws InternalServiceException {

		HttpResponse<String> response = null;

		try {
			response = responseFuture.get();
			int status = response.statusCode();
			logger.debug("HTTP response status {}", status);
		} catch (Exception e) {
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException(
					"Error returned calling uri:" + this.uri + " error message:" + e.getMessage(), e);
		}
		return response;

	}

	public RequestMethod getMethod() {
		return method;
	}

	public void setMethod(RequestMethod method) {
		this.method = method;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

}
