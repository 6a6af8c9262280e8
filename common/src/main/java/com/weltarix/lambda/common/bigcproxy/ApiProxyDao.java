/*
 * Proxies a gateway request to the remote store API by looking up a route in a JSON resource that
 * is read once into a static map. callBigCApi asks getConfig for the route, and getConfig loads
 * the file through readFileFromResources on first use. It then tests each stored key as a regex
 * against the request's key, where getKey builds both in the lowercased form "method:path". The
 * matched entry supplies the target path and the header names to forward, and
 * BigCommerceStoreSyncApi sends the call.
 */
package com.weltarix.lambda.common.bigcproxy;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.remoteapi.BigCommerceStoreSyncApi;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiProxyDao {
	private static final Map<String, ApiProxyConfig> apiConfigs = new HashMap<String, ApiProxyConfig>();
	private static final String confiFileName = "apiproxyconfig.json";

	private static final Logger logger = LogManager.getLogger(ApiProxyDao.class);
	/**
	 * Token path from the TOKENPATH environment variable, trimmed, or null when unset; it is
	 * handed to every outgoing call.
	 */
	private static final String _TOKENPATH = System.getenv("TOKENPATH") != null ? System.getenv("TOKENPATH").trim()
			: null;

	@SuppressWarnings("unused")
	public HttpResponse<String> callBigCApi(String path, String httpMethod, Map<String, String> pathParms,
			Map<String, String> requestHeader, Map<String, String> queryParms, String body)
			throws InternalServiceException {
		ApiProxyConfig config = getConfig(path, httpMethod);
		if (config == null) {
			throw new InternalServiceException("Config not found for path:" + path + " httpMethod:" + httpMethod);
		}
		String fullUri = config.getBigcPath();

		Map<String, String> sendRequestHeader = new HashMap<String, String>();

		// Only headers named in the config are forwarded; all other incoming headers are dropped.
		if (config.getForwardheaders() != null && config.getForwardheaders().size() > 0) {
			for (String key : config.getForwardheaders()) {
				sendRequestHeader.put(key, requestHeader.get(key));
			}
		}

		BigCommerceStoreSyncApi bigcApi = new BigCommerceStoreSyncApi(_TOKENPATH, httpMethod, fullUri,
				sendRequestHeader, queryParms, pathParms, body);
		HttpResponse<String> response = bigcApi.send();
		return response;
	}

	private ApiProxyConfig getConfig(String path, String httpMethod) throws InternalServiceException {
		String key = getKey(path, httpMethod);
		Map<String, ApiProxyConfig> configs = readFileFromResources();
		ApiProxyConfig config = null;

		logger.debug("key:{}", key);

		// Stored keys act as regexes over the whole key. For example, config GET with
		// "/products/.*" gives "get:/products/.*", which matches a GET on /products/12, keyed as
		// "get:/products/12". The first match in HashMap order wins.
		for (String name : configs.keySet()) {
			logger.debug("key:{} and name {}", key, name);
			if (Pattern.matches(name, key)) {
				config = configs.get(name);
				logger.debug("controller found with regex match name: {} with key: {}:", name, key);
				break;
			}
		}
		return config;
	}

	private Map<String, ApiProxyConfig> readFileFromResources() throws InternalServiceException {
		// Loads only while the map is empty; an error from getKey inside the try is rewrapped as a
		// config-file read error.
		if (apiConfigs.size() == 0) {
			try (InputStream in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(confiFileName);) {

				ObjectMapper mapper = new ObjectMapper();
				List<ApiProxyConfig> configs = mapper.readValue(in, new TypeReference<List<ApiProxyConfig>>() {
				});

				for (ApiProxyConfig config : configs) {
					String key = getKey(config.getGatewayPath(), config.getMethod());
					apiConfigs.put(key, config);
				}
			} catch (Exception e) {
				throw new InternalServiceException("Error in reading config file.", e);
			}
		}
		return apiConfigs;
	}

	private String getKey(String path, String method) throws InternalServiceException {
		if (path == null || method == null) {
			throw new InternalServiceException("path or method is null in config file.");
		}
		String key = (method + ":" + path).toLowerCase();
		return key;
	}
}
