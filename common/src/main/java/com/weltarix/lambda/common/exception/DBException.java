/*
 * Database failure raised as a server error, answered with http code 500.
 */
package com.weltarix.lambda.common.exception;

public class DBException extends InternalServerError {

	public DBException(String message) {
		super(message);
	}
}
