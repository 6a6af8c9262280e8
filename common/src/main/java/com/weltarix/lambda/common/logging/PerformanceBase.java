/*
 * Timing records for activities, written by Jackson in a fixed field order with null fields left
 * out. The constructor starts the clock; end stamps the end time, derives the elapsed milliseconds
 * and logs them at debug level. On a trace, updateChildList takes everything gathered in the
 * shared static list as its children and empties that list, so later entries belong to the next
 * trace.
 */
package com.weltarix.lambda.common.logging;

import com.weltarix.lambda.common.http.ResponseBody;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Times one activity. A trace (the handlers' request trace) collects the Performance entries made
 * while it ran as its children, and is written to the log as JSON.
 */
@JsonPropertyOrder({ "TraceName", "Activity", "RequestCounter", "RequestId", "RequestType", "StartTime", "EndTime",
		"ElapsedMs", "RequestBody", "ResponseBody", "Children" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PerformanceBase {

	/**
	 * Every Performance adds itself here; updateChildList moves them into a trace.
	 */
	public static List<PerformanceBase> performanceList = new ArrayList<PerformanceBase>();

	@JsonIgnore
	private final Logger logger;
	@JsonProperty("TraceName")
	private String traceName;
	@JsonProperty("Activity")
	private String activity;
	@JsonProperty("RequestCounter")
	private Long requestCounter;
	@JsonProperty("RequestId")
	private String requestId;
	@JsonProperty("RequestType")
	private String requestType;
	// Primitive, so it is always written, while EndTime and ElapsedMs stay null and are left out
	// until end runs.
	@JsonProperty("StartTime")
	private long startTime;
	@JsonProperty("EndTime")
	private Long endTime;
	@JsonProperty("ElapsedMs")
	private Long elapsedMs;
	@JsonProperty("RequestBody")
	private String requestBody;
	@JsonProperty("ResponseBody")
	private ResponseBody responseBody;
	@JsonProperty("Children")
	private List<PerformanceBase> children;

	public PerformanceBase(String activity, Logger logger) {
		this.activity = activity;
		this.logger = logger;
		start();
	}

	// Chains to the two-argument constructor first, so the clock is already started when the trace
	// name and counter are set.
	public PerformanceBase(String traceName, String activity, Logger logger, long requestCounter) {
		this(activity, logger);
		this.traceName = traceName;
		this.requestCounter = requestCounter;
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	// Elapsed time is end minus start, e.g. started at 1000 and ended at 1250 gives 250 ms;
	// calling end twice overwrites both values.
	public void end() {
		endTime = System.currentTimeMillis();
		elapsedMs = endTime - startTime;
		logger.debug("{} took {} ms", activity, elapsedMs);
	}

	public void updateChildList() {
		// The copy and the clear happen under one lock, so no entry added in between is lost or
		// counted twice.
		synchronized (performanceList) {
			children = new ArrayList<PerformanceBase>(performanceList);
			performanceList.clear();
		}
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}

	public void setResponseBody(ResponseBody responseBody) {
		this.responseBody = responseBody;
	}
}
