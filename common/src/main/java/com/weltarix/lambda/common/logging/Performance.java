/*
 * Each new instance registers itself in the shared PerformanceBase performanceList.
 */
package com.weltarix.lambda.common.logging;

import org.apache.logging.log4j.Logger;

public class Performance extends PerformanceBase {

    public Performance(String activity, Logger logger) {
        super(activity, logger);
        PerformanceBase.performanceList.add(this);
    }


}
