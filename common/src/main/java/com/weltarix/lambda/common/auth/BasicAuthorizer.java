/*
 * Checks an HTTP Basic Authorization header against a username and password held in the secret at
 * tokenPath. The second space-separated part of the header is Base64-decoded and split on ':'. A
 * match is remembered in a static list, so a later call with the same path and header returns true
 * at once, before any other check.
 */
package com.weltarix.lambda.common.auth;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidAuthWarning;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.secret.SecretsManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.utils.StringUtils;

public class BasicAuthorizer {
    private static final Logger logger = LogManager.getLogger(BasicAuthorizer.class);
    
    private static final String _USERNAME="USERNAME";
    private static final String _PASSWORD="PASSWORD";
    /**
     * Keyed by tokenPath joined directly to the header; shared by all calls, and entries are added
     * but never removed by this class.
     */
    private static List<String> validated=new ArrayList<>();
    
    public static boolean validateBasicAuth(String tokenPath, String authHeader) throws InvalidRequestWarning, InternalServiceException{
    	if(validated.contains(tokenPath+authHeader)) 
    		return true;
    	if(StringUtils.isBlank(authHeader)) {
    		throw new InvalidAuthWarning("Basic Auth Header not found:"+authHeader);
    	}
    	if(StringUtils.isBlank(tokenPath)) {
    		throw new InternalServiceException("Invalid token path:"+tokenPath);
    	}
    	String[] parts=authHeader.split(" ");
    	if(parts.length<2)
    		throw new InvalidAuthWarning("Invalid Basic Auth Header:"+authHeader);
    	
    	// Invalid Base64 makes the decoder throw IllegalArgumentException, which is not converted
    	// here.
    	byte[] decodeBytes=Base64.getDecoder().decode(parts[1]);
    	logger.debug("decodeBytes:"+decodeBytes);
    	
    	String[] plainCreds=new String(decodeBytes).split(":");
    	// Exactly two parts are required: a password containing ':' gives three, and "user:" gives
    	// one because split drops trailing empty strings.
    	if(plainCreds.length!=2)
    		throw new InvalidAuthWarning("Invalid Basic Auth Header:"+authHeader);
    	
    	String usernameInput=plainCreds[0];
    	String passwordInput=plainCreds[1];
    	logger.debug("username:"+usernameInput);
    	SecretsManager secm = SecretsManager.getInstance();
		HashMap<String, String> configlist=secm.getSecretKeyMap(tokenPath);
    	String username=configlist.get(_USERNAME);
    	String password=configlist.get(_PASSWORD);
    	
    	// The username matches ignoring case and the password exactly; a secret without USERNAME
    	// makes equalsIgnoreCase false, so the call throws.
    	if(usernameInput.equalsIgnoreCase(username) && passwordInput.equals(password)) {
    		validated.add(tokenPath+authHeader);
    	}else {
    		throw new InvalidAuthWarning("Invalid Basic Authorization.");
    	}
    	
    	return true;
    }
    
}
