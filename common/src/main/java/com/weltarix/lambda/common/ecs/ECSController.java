/*
 * Base for the work a runner performs each cycle, given the service config read from the config
 * table.
 */
package com.weltarix.lambda.common.ecs;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

public abstract class ECSController {

	public abstract void execute(ECSConfig ecsConfig) throws InvalidRequestWarning, InternalServiceException;

}
