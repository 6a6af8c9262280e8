/*
 * Runs one pass of a service task: main reads the service's config record and calls the registered
 * controller only when its status is 1. Static fields carry state between main and printHeartBeat:
 * the run flag, the beat counter used in error logs, and the time of the next allowed read.
 * setController must be called before main, or a running status leads to a NullPointerException.
 * Any exception is logged, not rethrown, so main returns normally.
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

public class ECSEventRunner {

	private static final String _ECS_CONFIG_TABLE = "ECS_CONFIG";
	/**
	 * Read once at class load, this is the key for every config lookup.
	 */
	private static final String _SERVICE_ID = System.getenv("serviceid") != null
			? System.getenv("serviceid").trim() : null;
	private static final String _VERSION = System.getenv("version") != null
			? System.getenv("version").trim() : null;
	private static long counter = 0;
	private static Integer pollTime;
	
	private static final Logger logger = LogManager.getLogger(ECSEventRunner.class);
	/**
	 * Starts at class-load time, so the first printHeartBeat call always reads the config.
	 */
	private static Calendar nextHeartBeatTime = Calendar.getInstance();

	private static Boolean runStatus = false;
	private static ECSController controller;
	private static final ObjectMapper mapper = new ObjectMapper();

	public static void main(String[] args) throws Exception {

		logger.info("++++++++++++++++Starting Task+++++++++++++++++++");
		
		try {

			ECSConfig config = printHeartBeat();
			// runStatus was just set by printHeartBeat from the status it read.
			if (runStatus) {
				controller.execute(config);
			}
		} catch (Exception e) {
			// Errors go to the stack trace and the log, and main still reaches its closing log
			// line.
			e.printStackTrace();
			logger.error(RequestLogger.getErrorDetailsJson("", 500, e, "Regular", "", "", counter, null, null));
		} 

		logger.info("--------------------Ending Task-------------------");
	}

	public static void setController(ECSController controllerIn) {
		ECSEventRunner.controller = controllerIn;
	}

	public static ECSConfig printHeartBeat()
			throws InvalidRequestWarning, InternalServiceException {
		Calendar currentTime;
		ECSConfig config = null;
		currentTime = Calendar.getInstance();

		// Before the next beat time nothing is read and null is returned.
		if (currentTime.compareTo(nextHeartBeatTime) >= 0) {
			config = getDataQueueConfig(_SERVICE_ID);

			logger.info("ECS DynamoDb Config is {}", config);

			// getStatus is unboxed against 1; a missing record yields status 0, so it counts as
			// stopped.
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
				logger.info("Task {} is RUNNING, counter number is {}!", _SERVICE_ID,  counter);
			} else {
				logger.info("Task {} is STOPPED, counter number is {}!", _SERVICE_ID, counter);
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

	/**
	 * A missing item yields a stopped config (status 0) rather than an error; a present item must
	 * hold a numeric status, and poll_time may be left out.
	 */
	public static ECSConfig getDataQueueConfig(String serviceId) throws InternalServiceException, InvalidRequestWarning{
		ECSConfig ecsConfig;
		// populate db service
		DynamoDbService dbService = DynamoDbService.getInstance();
		// JsonMappingException extends JsonProcessingException, so it must be caught first or the
		// later catch will not compile.
		try {
			// Keyed lookup on the serviceid attribute; DB failures come back as DBException and
			// are wrapped below.
			Item configItem = dbService.getItem(_ECS_CONFIG_TABLE, "serviceid", serviceId);
			if(configItem == null) {
				return new ECSConfig(serviceId, 0); 
			}else {
				// The parameters attribute is a JSON object stored as a string and decoded into a
				// String map; when absent, an empty map is used.
				HashMap<String, String> parameters = configItem.getString("parameters") != null ? 
						mapper.readValue(configItem.getString("parameters"), new TypeReference<HashMap<String, String>>(){}) : new HashMap<String, String>();
				// A missing poll_time passes null, which overrides the 50 default;
				// error_threshhold is not read, so it stays 10.
				ecsConfig = new ECSConfig(serviceId, configItem.getInt("status"), configItem.getString("service_type"),
						configItem.hasAttribute("poll_time") ? configItem.getInt("poll_time") : null, parameters);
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
