/*
 * Holds one service's run settings from its config record: id, status, type, poll time, error
 * threshold and a string parameter map. Jackson maps the snake_case keys to fields, skips null
 * fields when writing and ignores unknown keys when reading. The runners build it through the
 * constructors and read it through the getters.
 */
package com.weltarix.lambda.common.ecs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ECSConfig {
	@JsonProperty("serviceid")
	private String serviceId;

	@JsonProperty("status")
	private Integer status;

	@JsonProperty("service_type")
	private String serviceType;

	/**
	 * Field initializers run before this body, so a null pollTime passed here replaces the default
	 * of 50 with null.
	 */
	public ECSConfig(String serviceId, Integer status, String serviceType, Integer pollTime,
			HashMap<String, String> parameters) {
		super();
		this.serviceId = serviceId;
		this.status = status;
		this.serviceType = serviceType;
		this.pollTime = pollTime;
		this.parameters = parameters;
	}

	public ECSConfig(String serviceId, Integer status, String serviceType, Integer pollTime) {
		super();
		this.serviceId = serviceId;
		this.status = status;
		this.serviceType = serviceType;
		this.pollTime = pollTime;
	}

	/**
	 * Leaves pollTime at 50, errorThreshhold at 10, and serviceType and parameters null.
	 */
	public ECSConfig(String serviceId, Integer status) {
		super();
		this.serviceId = serviceId;
		this.status = status;
	}

	/**
	 * Declared after the constructors, but still assigned before any constructor body runs.
	 */
	@JsonProperty("poll_time")
	private Integer pollTime = 50;
	
	/**
	 * No constructor sets this, so it stays 10 unless the setter is called.
	 */
	@JsonProperty("error_threshhold")
	private Integer errorThreshhold = 10;

	@JsonProperty("parameters")
	private HashMap<String, String> parameters;


	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public Integer getPollTime() {
		return pollTime;
	}

	public void setPollTime(Integer pollTime) {
		this.pollTime = pollTime;
	}

	@Override
	public String toString() {
		return "ECSConfig [serviceId=" + serviceId + ", status=" + status + ", serviceType=" + serviceType
				+ ", pollTime=" + pollTime + ", parameters=" + parameters + "]";
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.parameters = parameters;
	}

	public Integer getErrorThreshhold() {
		return errorThreshhold;
	}

	public void setErrorThreshhold(Integer errorThreshhold) {
		this.errorThreshhold = errorThreshhold;
	}
}
