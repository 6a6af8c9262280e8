/*
 * Adds an Authorization header holding a Responsys token from TokenService to a request built by
 * the AsyncApi base. The token comes from TokenService's cache while it is still fresh and is
 * fetched again otherwise.
 */
package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;

import java.io.IOException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponsysAsyncApi<T> extends AsyncApi<T> {

    private static final Logger logger = LogManager.getLogger(ResponsysAsyncApi.class);

    public ResponsysAsyncApi( RemoteApi.RequestMethod method, String uri,  String tokenURI, String tokenPath,Integer tokenTimeout, HashMap<String, String> headers, String body) throws InternalServiceException, IOException, InterruptedException {
        super(method,uri, headers, body );

        // Without a map the header could not be added. A map passed by the caller is changed in
        // place before setHeaders installs it.
        if(headers == null) {
            headers = new HashMap<>();
        }

        TokenService svc = TokenService.getInstance();
        TokenService.Token token = svc.getResponsysToken(tokenURI, tokenPath, tokenTimeout);
        logger.debug("Token found with length {}",token!= null && token.getToken()!= null? token.getToken().length(): null);

        headers.put("Authorization", token.getToken());
        this.setHeaders(headers);

    }



}
