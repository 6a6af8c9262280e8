/*
 * Reads secrets from AWS Secrets Manager and keeps each fetched string in a per-instance map keyed
 * by the trimmed secret name, so a name is fetched once per instance. On a cache miss, getSecret
 * goes through the Powertools provider for identifiers containing the ARN prefix, and through a
 * direct GetSecretValue call otherwise. Both paths store the value in the map before getSecret
 * reads it back. getSecretKeyMap and the static getDBConfig sit on top of getSecret and parse its
 * string as JSON, into a flat string map or into a DBConfig. Because getDBConfig goes through
 * getInstance, it shares the singleton's map.
 */
package com.weltarix.lambda.common.secret;

import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.ExceptionHandler;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import java.time.temporal.ChronoUnit;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.lambda.powertools.parameters.ParamManager;
import software.amazon.lambda.powertools.parameters.SecretsProvider;

public class SecretsManager {
	private static final Logger logger = LogManager.getLogger(SecretsManager.class);
	private static DBConfig dBConfig = null;
	/**
	 * Holds only non-null secret strings. Entries are never removed or refreshed by this class, so
	 * a secret changed in the service is not seen again for a name already stored.
	 */
	private HashMap<String, String> secretNamesMap = new HashMap<>();

	//this is Singleton
		private static SecretsManager single_instance = null;
		ObjectMapper mapper = new ObjectMapper();

		/**
		 * Private so that callers go through getInstance; each construction registers the new
		 * object with HandleCacher.
		 */
		private SecretsManager() {
			HandleCacher.getInstance().addHandle(this);
		}

		public static SecretsManager getInstance() {
			if (single_instance == null) {
				single_instance = new SecretsManager();
			}

			return single_instance;
		}
		
		public static DBConfig getDBConfig() throws DBException, InternalServiceException {
			logger.debug("Entering Layer getDBConfig");
			if (dBConfig == null) {
				try {
				logger.debug("dBConfig is null, creating new...");
				// If DBSECRETNAME is unset, getSecret receives null and throws
				// InternalServiceException before any JSON parsing happens.
				String dbSecretName = System.getenv("DBSECRETNAME");
				String value = getInstance().getSecret(dbSecretName );
				logger.debug("Raw Value size:" + (value != null ? value.length(): null));

				ObjectMapper objectMapper = new ObjectMapper();
				logger.debug("objectMapper:" + objectMapper);

				DBConfig db = objectMapper.readValue(value, DBConfig.class);
				if (db != null) {
				logger.debug("DBConfig db.getIPAddress:" + db.getIpaddress());
				logger.debug("DBConfig db.getPassword() size:" + (db.getPassword() != null ? db.getPassword().length(): null));
				logger.debug("DBConfig db.getUserId():" + db.getUserId());
				} else {
					logger.debug("DBConfig is null");
				}
				return db;
				} catch (UnrecognizedPropertyException ex) {
					logger.error(ExceptionHandler.getStackDetails(ex ));
					throw new DBException("DBSECRETNAME must point to Secret Manager secret with json file of this format:{ \"ipaddress\" : \"IP Address\", \"userId\" : \"DB User Name\",\"password\" : \"DB password\"}");
				} catch (JsonMappingException e) {
					logger.error(ExceptionHandler.getStackDetails(e));
					throw new DBException("DBSECRETNAME must point to Secret Manager secret with json file of this format:{ \"ipaddress\" : \"IP Address\", \"userId\" : \"DB User Name\",\"password\" : \"DB password\"}");
				} catch (JsonProcessingException e) {
					logger.error(ExceptionHandler.getStackDetails(e));
					throw new DBException("DBSECRETNAME must point to Secret Manager secret with json file of this format:{ \"ipaddress\" : \"IP Address\", \"userId\" : \"DB User Name\",\"password\" : \"DB password\"}");
				} 
			} else {
				logger.debug("dBConfig is not null, returning cached");
			}

			return dBConfig;
		}
		
		public HashMap<String, String> getSecretKeyMap(String secretName) throws InternalServiceException {
			String secString = getSecret(secretName);
			HashMap <String, String> configlist = null;
			
			try {
				// The secret must be a JSON object whose values bind to String; for example
				// {"host":"h","port":"5432"} gives a two-entry map. A JSON array or non-JSON text
				// ends in InternalServiceException.
				configlist = mapper.readValue(secString, new TypeReference<HashMap<String, String>>(){});

			} catch (JsonProcessingException e) {
				throw new InternalServiceException("JsonProcessingException for " + e);
			}
			return configlist;

		}

		public String getSecret(String secretName) throws InternalServiceException {
			// With a null region, the builder's region is left unset, so the SDK's default region
			// resolution applies.
			return getSecret( secretName, null);
		}
		
		public String getSecret(String secretName, String region) throws InternalServiceException {

			logger.debug("Entering getSecret for {}:" , secretName);
			if (secretName == null) {
				throw new InternalServiceException("secretName is null.");
			}
			
			// Trimming before the lookup makes " name" and "name" share one cache entry and one
			// fetch.
			secretName = secretName.trim();
			// The region only matters on a miss. A later call for the same name with another
			// region returns the stored value without contacting that region.
			if (secretNamesMap.containsKey(secretName) == false) {
				logger.debug("secretName is null, creating new...");
				// A new client is built on every cache miss. The name path closes it; the ARN path
				// leaves it open, since the Powertools provider keeps the first client it is given.
				SecretsManagerClientBuilder builder =SecretsManagerClient.builder();
				if (region != null && region.length() > 0) {
					builder.region(Region.of(region));
				}
				builder.httpClientBuilder(UrlConnectionHttpClient.builder());

				SecretsManagerClient secretsClient = builder.build();

				logger.debug("secretsClient:" + secretsClient);
				// Any identifier containing the Secrets Manager ARN prefix takes the Powertools
				// route; plain names use a direct GetSecretValue request.
				if (secretName.contains("arn:aws:secretsmanager:")) {
					getSecretByARN(secretsClient, secretName);
				} else {
					try {
						getSecretByName(secretsClient, secretName);
					} finally {
						secretsClient.close();
					}
				}
			}
			logger.debug("Secret is not null, returning cached");
			// Each fetch helper either stores a non-null value or throws, so after a miss this
			// lookup returns the string just stored.
			return secretNamesMap.get(secretName);
		}

		private void getSecretByARN( SecretsManagerClient secretsClient, String secretName) throws InternalServiceException {
			

			SecretsProvider secretsProvider = ParamManager.getSecretsProvider(secretsClient);
			logger.debug("secretsProvider:" + secretsProvider);
			// withMaxAge lets the Powertools provider serve its own copy for up to 60 seconds.
			// This class still keeps the value in secretNamesMap with no expiry.
			String value = secretsProvider
					.withMaxAge(60, ChronoUnit.SECONDS)
					.get(secretName);
	
			if (value!= null) {
				secretNamesMap.put(secretName, value);
				logger.debug("SecretName Raw Value size:" + (value != null ? value.length(): null));
			} else {
				logger.debug("cannot find secret for {}.", secretName);
				throw new InternalServiceException("cannot find secret for:" + secretName);
			}

		}
		private void getSecretByName( SecretsManagerClient secretsClient, String secretName) throws InternalServiceException {
			
			GetSecretValueRequest valueRequest = GetSecretValueRequest.builder()
					.secretId(secretName)
					.build();

			// Service-side failures, such as an unknown secret or denied access, come out as
			// unchecked SDK exceptions rather than InternalServiceException. The finally block in
			// getSecret still closes the client.
			GetSecretValueResponse valueResponse = secretsClient.getSecretValue(valueRequest);
			// secretString is null for a secret stored as binary, and that case is reported below
			// as not found.
			String value = valueResponse.secretString();

			 if (value!= null) {
				secretNamesMap.put(secretName, value);
				logger.debug("SecretName Raw Value size:" + (value != null ? value.length(): null));
			} else {
				logger.debug("cannot find secret for {}.", secretName);
				throw new InternalServiceException("cannot find secret for:" + secretName);
			}
		}
}
