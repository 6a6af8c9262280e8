/*
 * Keeps a service running in a loop: main starts the health-check listener, then repeatedly reads
 * the config through printHeartBeat, calls the registered controller while the status is 1, and
 * sleeps for the poll time. Config is re-read from the table at most every two minutes; in
 * between, the static config and the last runStatus are reused. Consecutive failures are counted,
 * and once they exceed the error threshold the exception escapes main and the listener is told to
 * stop. setController must be called before main.
 */
package com.weltarix.lambda.common.ecs;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.logging.RequestLogger;
import com.weltarix.lambda.common.service.DynamoDbService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ECSRunner {

	private static final String _ECS_CONFIG_TABLE = "ECS_CONFIG";
	private static final String _SERVICE_ID = System.getenv("serviceid") != null
			? System.getenv("serviceid").trim() : null;
	private static final String _VERSION = System.getenv("version") != null
			? System.getenv("version").trim() : null;
	private static long counter = 0;
	private static Integer pollTime;
	
	private static final Logger logger = LogManager.getLogger(ECSRunner.class);
	/**
	 * Starts at class-load time, so the first heartbeat reads the table at once.
	 */
	private static Calendar nextHeartBeatTime = Calendar.getInstance();

	private static Boolean runStatus = false;
	private static ECSController controller;
	// the config read at the last heartbeat
	private static ECSConfig config;
	private static final ObjectMapper mapper = new ObjectMapper();

	public static void main(String[] args) throws Exception {

		logger.info("++++++++++++++++Starting Main Method+++++++++++++++++++");
		
		//start a health check port listening
		ECSHealthCheck listener = new ECSHealthCheck();
		logger.debug("starting health check listener on: 8080");
		listener.start();

		try {

			// Never set to false, so the loop only leaves by an exception.
			boolean Continue = true;
			Integer errorCount = 0;
			Integer errorThreshhold = 10;
			
			while (Continue) {
				// Main loop
				try {
					// This local shadows the static config field but holds the same object
					// printHeartBeat returns.
					ECSConfig config = printHeartBeat();
					
					// If printHeartBeat throws, this line is skipped and the previous threshold
					// still applies to that failure.
					errorThreshhold = (config != null && config.getErrorThreshhold() != null) ? config.getErrorThreshhold(): 10;
					
					if (runStatus) {
						controller.execute(config);
					}
					
					//take a time off between polls.
					pollTime = (config != null && config.getPollTime() != null) ? config.getPollTime(): 1000;
					// Thread.sleep takes milliseconds: a record without poll_time gives null and a
					// 1000 ms sleep, while a missing record keeps ECSConfig's default of 50 ms.
					Thread.sleep(pollTime);
					// the threshold counts errors in a row
					errorCount = 0;
				} catch (Exception e) {
					logger.error(RequestLogger.getErrorDetailsJson("", 500, e, "Regular", "", "", counter, null, null));
					//increment the error count
					errorCount++;
					
					//if the error threshold is exceeded then throw the exception
					if(errorCount > errorThreshhold) {
						// With the default threshold of 10, failures one to ten are swallowed and
						// the eleventh in a row reaches here and is rethrown.
						errorCount = 0; //reset the error count;
						throw e;
					}
					
				}
				
			}
		} catch (Exception e) {
			logger.error(RequestLogger.getErrorDetailsJson("", 500, e, "Regular", "", "", counter, null, null));
			e.printStackTrace();
			throw e;
		} finally {
			//stop listener health check
			listener.stopHealth();
		}

		logger.info("--------------------Ending main loader-------------------");
	}

	public static void setController(ECSController controllerIn) {
		ECSRunner.controller = controllerIn;
	}

	/**
	 * Between beats this returns the config read at the last beat, and runStatus keeps its last
	 * value.
	 */
	public static ECSConfig printHeartBeat()
			throws InvalidRequestWarning, InternalServiceException {
		Calendar currentTime;
		currentTime = Calendar.getInstance();

		if (currentTime.compareTo(nextHeartBeatTime) >= 0) {
			// If this read throws, config and nextHeartBeatTime keep their old values, so the next
			// call tries the read again at once.
			config = getDataQueueConfig(_SERVICE_ID);

			logger.info("ECS DynamoDb Config is {}", config);

			if (config.getStatus() == 1) {
				runStatus = true;
			} else {
				runStatus = false;
			}

			nextHeartBeatTime = Calendar.getInstance();
			nextHeartBeatTime.add(Calendar.MINUTE, 2);
			if (counter + 1000000 > Long.MAX_VALUE) {
				counter = 1;
			} else {
				counter++;
			}

			if (runStatus) {
				logger.info("Service {} is RUNNING, next beat in 2 minutes, counter number is {}!", _SERVICE_ID,  counter);
			} else {
				logger.info("Service {} is STOPPED, next beat in 2 minutes, counter number is {}!", _SERVICE_ID, counter);
			}
			
			
			// only the names are logged, values may hold credentials
			Map<String, String> envs = System.getenv();
			for(String key : envs.keySet()) {
				logger.debug("Env Property:{}", key);
			}
			
			logger.debug("-----------------------END---------------------------------------");
		}
		
		return config;
	}

	public static ECSConfig getDataQueueConfig(String serviceId) throws InternalServiceException, InvalidRequestWarning{
		ECSConfig ecsConfig;
		// populate db service
		DynamoDbService dbService = DynamoDbService.getInstance();
		try {
			Item configItem = dbService.getItem(_ECS_CONFIG_TABLE, "serviceid", serviceId);
			if(configItem == null) {
				// Built with the two-argument constructor, so a missing record also carries poll
				// time 50 and threshold 10.
				return new ECSConfig(serviceId, 0); 
			}else {
				// A JSON string attribute becomes a String map, or an empty map when the attribute
				// is absent.
				HashMap<String, String> parameters = configItem.getString("parameters") != null ? 
						mapper.readValue(configItem.getString("parameters"), new TypeReference<HashMap<String, String>>(){}) : new HashMap<String, String>();
				ecsConfig = new ECSConfig(serviceId, configItem.getInt("status"), configItem.getString("service_type"),
							configItem.hasAttribute("poll_time") ? configItem.getInt("poll_time") : null, parameters);
				// Only set when present; otherwise the ECSConfig default of 10 stays.
				if (configItem.hasAttribute("error_threshhold")) {
					ecsConfig.setErrorThreshhold(configItem.getInt("error_threshhold"));
				}
			}
			
		} catch (DBException e) {
			throw new InternalServiceException("DBException:", e);
		} catch (JsonMappingException e) {
			throw new InternalServiceException("JsonMappingException:", e);
		} catch (JsonProcessingException e) {
			throw new InternalServiceException("JsonProcessingException:", e);
		}
		return ecsConfig;
	}


}
