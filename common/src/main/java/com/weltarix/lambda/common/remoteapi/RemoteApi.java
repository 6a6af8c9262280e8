/*
 * Shared base for the request classes. It reads the timeout, retry count and base wait from the
 * HTTPTIMEOUT, HTTPRETRIES and HTTPWAIT environment variables, defaulting to 5, 3 and 10. It
 * substitutes path placeholders, builds the URI with query parameters, maps method strings to
 * RequestMethod and paces retries. Subclasses call addPathParms before getURI and call retry after
 * each failed attempt, which either sleeps or throws once attempts run out.
 */
package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.Logger;

public class RemoteApi {

    public enum RequestMethod {GET,  HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE};


    protected static final String _HTTP_TIMEOUT = System.getenv("HTTPTIMEOUT") != null ? System.getenv("HTTPTIMEOUT").trim() : "5";
    protected static final String _CALL_RETRIES_STR = System.getenv("HTTPRETRIES") != null ? System.getenv("HTTPRETRIES").trim() : "3";
    protected static final String _CALL_WAIT_STR = System.getenv("HTTPWAIT") != null ? System.getenv("HTTPWAIT").trim() : "10";
    /**
     * These are parsed per instance from the trimmed environment strings, so a non-numeric value
     * makes construction throw NumberFormatException.
     */
    protected Integer _CALL_RETRIES = Integer.valueOf(_CALL_RETRIES_STR);
    protected Integer _CALL_WAIT =  Integer.valueOf(_CALL_WAIT_STR);

    protected int defaultTimeOutSeconds =  Integer.valueOf(_HTTP_TIMEOUT);



    protected URI getURI(String uriStr, Map<String, String> queryParms) throws InternalServiceException {
        try {

            URIBuilder uriBuilder = new URIBuilder(uriStr);
            if (queryParms != null && queryParms.size() > 0) {
                for (String parmKey : queryParms.keySet()) {
                    uriBuilder.addParameter(parmKey, queryParms.get(parmKey));
                }
            }
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new InternalServiceException("URISyntaxException for " + uriStr, e);
        }
    }


    /**
     * Replaces every "{key}" occurrence with its value, so "/orders/{id}" with id=42 gives
     * "/orders/42". Placeholders that have no entry stay as written.
     */
    protected String addPathParms(Map<String, String> pathParms, String uriStr) {
        if (pathParms != null && pathParms.size() > 0) {
            for (String key : pathParms.keySet()) {
                uriStr = uriStr.replace("{" + key + "}", pathParms.get(key));
            }
        }
        return uriStr;
    }


    /**
     * The match ignores case. Only get, post, put and delete are recognised; null or any other
     * string, such as "patch", falls back to GET.
     */
    protected RequestMethod getRequestMethod(String m) throws InternalServiceException {
        if (m != null) {
            m = m.toLowerCase();
            switch (m) {
                case "get":
                    return RequestMethod.GET;
                case "post":
                    return RequestMethod.POST;
                case "put":
                    return RequestMethod.PUT;
                case "delete":
                    return RequestMethod.DELETE;
                default:
                    return RequestMethod.GET;
            }
        }
        return RequestMethod.GET;
    }


    /**
     * i is the zero-based attempt index. Once it reaches _CALL_RETRIES, the failure is rethrown as
     * InternalServiceException. Otherwise the thread sleeps waitTime(i) milliseconds, and if that
     * sleep is interrupted the stack trace is printed and the caller carries on.
     */
    protected void retry(Integer i, Exception e, URI uri, Logger logger) throws InternalServiceException {
        if (i >= _CALL_RETRIES) {
            e.printStackTrace();
            throw new InternalServiceException("IOException for " + uri, e);
        } else {
            Integer waitTime = waitTime(i);
            logger.info("Call failed with message {}, Retrying after({} milli)....", e.getMessage(), waitTime);
            try {

                Thread.sleep(waitTime);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The wait is _CALL_WAIT raised to min(3, i), plus 100 ms for each attempt beyond the third.
     * With the default of 10 this gives 1, 10, 100 and 1000 ms for i from 0 to 3, and 1200 ms for
     * i = 5.
     */
    protected Integer waitTime(Integer i) {
        Integer power = Math.min(3,i);
        Integer multi =  i > 3 ?  i-power: 0;
        Integer waitTime = (int)(Math.pow(_CALL_WAIT, power) + (multi * 100));
        return waitTime;
    }

}
