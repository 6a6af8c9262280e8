package com.weltarix.lambda.common.cache;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cache2k.Cache;
import org.cache2k.Cache2kBuilder;

/**
 * Holds named cache2k caches for the process; registered with HandleCacher so it lives across
 * invocations.
 */
public class CacheManager {

	private final static Logger logger = LogManager.getLogger(CacheManager.class);

	/*
	 * Key - Cache name Value - corresponding cache
	 */
	private HashMap<String, Cache> cacheStore = new HashMap<>();

	private static CacheManager single_instance = null;
	
	ObjectMapper mapper = new ObjectMapper();

	private CacheManager() {
		HandleCacher.getInstance().addHandle(this);
	}

	public static CacheManager getInstance() {
		if (single_instance == null) {
			single_instance = new CacheManager();
		}

		return single_instance;
	}

	/**
	 * Builds a cache and registers it under the lower-cased name.
	 * 
	 * @param name          cache name
	 * @param typeKey       key type
	 * @param typeValue     value type
	 * @param timeOutMinues expiry after write in minutes; null or not positive means eternal
	 * @param cacheCapacity maximum entries; null or not positive keeps the default
	 * @return the new cache
	 * @throws InternalServiceException if the name is null
	 */
	public <K,V> Cache<K, V> configureCache(String name, Class<K> typeKey, Class<V> typeValue, Integer timeOutMinues, Integer cacheCapacity)
			throws InternalServiceException {

		if (name == null) {
			throw new InternalServiceException("cache name is null.");
		}
		
		// Names are case-insensitive: both registration and lookup lower-case them, and
		// reconfiguring a name replaces the stored cache.
		name = name.toLowerCase();

		Cache2kBuilder builder = Cache2kBuilder.of(typeKey, typeValue);
		builder.name(name);
		
		if(timeOutMinues!=null && timeOutMinues > 0) {
			builder.expireAfterWrite(timeOutMinues, TimeUnit.MINUTES);
		}else {		
			builder.eternal(true);
		}
		
		if(cacheCapacity !=null && cacheCapacity>0) {
			builder.entryCapacity(cacheCapacity);
		}


		// cache2k refuses a second cache of a name, so the stored one is closed first.
		if (cacheStore.containsKey(name)) {
			cacheStore.get(name).close();
		}
		Cache<K, V> cache = builder.build();
		cacheStore.put(name, cache);

		return cache;
	}

	/**
	 * Throws rather than returning null so callers must configure first; a null name is never
	 * found.
	 */
	public Cache getCache(String name) throws InternalServiceException {
		// caches are registered under lower-cased names
		String key = name != null ? name.toLowerCase() : null;
		if (cacheStore.containsKey(key)) {
			return cacheStore.get(key);
		}
		
		throw new InternalServiceException("cache name not found.");
	}


	private <K,V> Cache<K, V> buildCacher(Class<K> typeKey, Class<V> typeValue, Integer timeOutMinues, Integer cacheCapacity) {
		Cache2kBuilder builder = Cache2kBuilder.of(typeKey, typeValue);
		builder.name("pricingcache");
		
		builder.expireAfterWrite(timeOutMinues, TimeUnit.MINUTES);
		builder.entryCapacity(cacheCapacity);
		
		Cache<K, V> cache = builder.build();

		return cache;
	}
}
