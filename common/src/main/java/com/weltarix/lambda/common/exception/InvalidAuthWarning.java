/*
 * InvalidRequestWarning preset for authorization failures: each constructor goes through the
 * five-argument parent constructor with error code "Unauthorized". It uses HTTP status 401 unless
 * a code is passed, and an empty request id unless one is given.
 */
package com.weltarix.lambda.common.exception;

public class InvalidAuthWarning extends InvalidRequestWarning {

	final static String ERROR_CODE = "Unauthorized";
	final static int HTTP_CODE =  401;

	public InvalidAuthWarning() {
		super(HTTP_CODE,ERROR_CODE,"","",null);
	}
	
	public InvalidAuthWarning(String message, int code) {
		super(code,ERROR_CODE,message,"",null);
	}
	
	public InvalidAuthWarning(String requestId, String message) {
		super(HTTP_CODE,ERROR_CODE,message,requestId,null);
	}
	
	public InvalidAuthWarning(String message, Throwable cause) {
		super(HTTP_CODE,ERROR_CODE,message,"",cause);

	}

	public InvalidAuthWarning(String message) {
		super(HTTP_CODE,ERROR_CODE,message,"",null);
	}
}
