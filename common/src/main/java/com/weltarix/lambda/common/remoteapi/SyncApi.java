/*
 * Builds and sends blocking HTTP requests with java.net.http and retries failed attempts through
 * RemoteApi.retry. Constructors fix the method, substitute path placeholders and add query
 * parameters to form the URI, and keep the headers and body; subclasses can replace these through
 * the setters before sending. send adds default JSON headers, appends caller headers, requests
 * HTTP/2 with a timeout, picks the verb and loops over attempts; sendFile follows the same path
 * with a byte-array body. One static HttpClient serves all instances unless send is asked for the
 * no-cert client.
 */
package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncApi extends RemoteApi {

    private static final String APPLICATION_JSON = "application/json";
    private static final String ACCEPT = "Accept";
    private static final Logger logger = LogManager.getLogger(SyncApi.class);
    /**
     * One client is shared by every instance for certificate-checked sends, and sendFile always
     * uses it.
     */
    private static final HttpClient client =  HttpClient.newHttpClient();

    private RequestMethod method;
    private URI uri;
    private Map<String, String> headers;
    private String body;

    /**
     * Leaves every field null, so setUri must be called before sending because the request builder
     * needs a URI.
     */
    public SyncApi() {
    }

    public SyncApi(RequestMethod method, String uri, String body) throws InternalServiceException {
        this(method, uri, null, body);
    }

    public SyncApi(RequestMethod method, String uri, Map<String, String> headers, String body) throws InternalServiceException {
        this(method, uri, headers,null,null, body);
    }


    public SyncApi(String m, String uri,  Map<String, String> headers, String body) throws InternalServiceException {
        this(m, uri, headers,null,null, body);
    }

    /**
     * Path placeholders are substituted before the URI is parsed, because braces are not legal URI
     * characters and would make getURI throw. The header map is kept by reference.
     */
    public SyncApi(RequestMethod method, String uriStr, Map<String, String> headers, Map<String, String> queryParms,Map<String,String> pathParms, String body) throws InternalServiceException {
        this.method = method;
        uriStr = this.addPathParms(pathParms, uriStr);
        this.uri = getURI(uriStr, queryParms);
        this.headers = headers;
        this.body = body;
    }

    /**
     * Same as the constructor above, except that the method comes from a string and unrecognised
     * names become GET.
     */
    public SyncApi( String m, String uriStr, Map<String, String> headers, Map<String, String> queryParms,Map<String,String> pathParms, String body)  throws InternalServiceException  {
        this.method = getRequestMethod(m);
        uriStr = addPathParms(pathParms, uriStr);
        this.uri = getURI(uriStr, queryParms);
        this.headers = headers;
        this.body = body;
    }


    public HttpResponse<String> send(Integer timeout)  throws InternalServiceException {
        return send(false,timeout);
    }



    public HttpResponse<String> send() throws InternalServiceException {
        return send(false);
    }

    /**
     * Sends synchronous request and returns the response payload  depending on the noCertFlag.
     * This would be useful to send request synchronosly and get the data back depending on the retruned status code.
     *
     * @param noCertFalg
     * @return string response code and payload.
     * @throws InternalServiceException
     */
    public HttpResponse<String> send(Boolean noCertFalg)  throws InternalServiceException {
        return send(noCertFalg,defaultTimeOutSeconds);
    }
    /**
     * The default Accept header is only added when a header map exists. The JSON Content-Type is
     * also added when there is no map.
     */
    public HttpResponse<String> send(Boolean noCertFalg,Integer timeout)  throws InternalServiceException {
        logger.debug("AP call to uri {}" ,uri);
        HttpResponse<String> response=null;
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri);

        // Only the exact spellings "Accept" and "accept" count as present, so a caller's "ACCEPT"
        // would be sent alongside the JSON default.
        if (this.headers != null && !this.headers.containsKey(ACCEPT) && !this.headers.containsKey(ACCEPT.toLowerCase())) {
            builder.header(ACCEPT, APPLICATION_JSON);
        }

        if (this.headers == null || (!this.headers.containsKey("Content-Type") && !this.headers.containsKey("content-type"))) {
            builder.header("Content-Type", APPLICATION_JSON);

        }
        logger.debug("headers found with size {}" ,headers != null ? headers.size(): null);

        // Caller headers are appended after the defaults rather than replacing them, and the
        // defaults were skipped above when the same key exists. Restricted names such as Host make
        // the builder throw IllegalArgumentException.
        if (this.headers != null && this.headers.size() > 0) {
            for (String key : this.headers.keySet()) {
                builder.header(key, headers.get(key));
            }
        }

        // HTTP/2 is only preferred, and the client falls back to HTTP/1.1 when the server does not
        // offer it.
        builder.version(HttpClient.Version.HTTP_2);
        logger.debug("timeout set to {} Seconds" ,timeout);
        // The same request is resent on retry, so this timeout applies to each attempt separately.
        // A null timeout throws when it is unboxed.
        builder.timeout(Duration.ofSeconds(timeout));
        // The GET default is written back to the field, so later calls see it too.
        if (this.method == null) this.method = RequestMethod.GET;
        logger.debug("method is  {}" ,method);
        logger.debug("body is  {}" ,body );
        switch (method) {
            case GET:
                builder.GET();
                break;
            case POST:
                // POST and PUT need a non-null body string.
                builder.POST(HttpRequest.BodyPublishers.ofString(this.body));
                break;
            case PUT:
                builder.PUT(HttpRequest.BodyPublishers.ofString(this.body));
                break;
            // DELETE is sent without a body even when one is stored.
            case DELETE:
                builder.DELETE();
                break;
            // HEAD, PATCH, OPTIONS and TRACE are all sent as GET.
            default:
                builder.GET();
                break;
        }
        HttpRequest request = builder.build();

        // Attempts run for i = 0 up to _CALL_RETRIES, and retry throws on the last failure. The
        // default of 3 therefore allows four attempts, with waits of 1, 10 and 100 ms between
        // them. Any response ends the loop whatever its status, so HTTP error statuses are
        // returned rather than retried. If HTTPRETRIES is negative, no attempt is made and null is
        // returned.
        int i = 0;
        while (i <= _CALL_RETRIES) {
        try {

            if (noCertFalg) {
                // A fresh client is built for every attempt on this path.
                HttpClient noCertClient = getNoCertClient();
                response = noCertClient.send(request, HttpResponse.BodyHandlers.ofString());
            } else {
                response = client.send(request, HttpResponse.BodyHandlers.ofString());
            }
            break;
        } catch (IOException | InterruptedException e) {
            retry(i, e, uri, logger);
        }
        i++;
        }
        logger.debug("SendAsync Complete");
        return response;
    }


    public HttpResponse<String> sendFile(byte[] file) throws InternalServiceException {
        return sendFile(file, defaultTimeOutSeconds);
    }

    /**
     * Sends synchonrous request and returns response payload.
     * Useful for file upload and  retries are attempted on intermittent errors .
     *
     * @param file
     * @param timeout in seconds
     * @return
     * @throws InternalServiceException
     */
    public HttpResponse<String> sendFile(byte[] file, Integer timeout)  throws InternalServiceException {
        logger.debug("AP call to uri {}" ,uri);
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
        // These two headers are always added first and caller headers are appended after them, so
        // a caller's Content-Type becomes a second value instead of replacing this one.
        builder.header(ACCEPT, APPLICATION_JSON);
        builder.header("Content-Type", "multipart/form-data;");

        logger.debug("headers found with size {}" ,headers != null ? headers.size(): null);

        if (this.headers != null && this.headers.size() > 0) {
            for (String key : this.headers.keySet()) {
                builder.header(key, headers.get(key));
            }
        }

        builder.version(HttpClient.Version.HTTP_2);

        logger.debug("timeout set to {} Seconds" ,timeout);
        builder.timeout(Duration.ofSeconds(timeout));

        // Unlike send, the default here is POST, and it is written back to the field.
        if (this.method == null) this.method = RequestMethod.POST;
        logger.debug("method is  {}" ,method);
        logger.debug("file is  {}" ,file );
        HttpResponse<String> response = null;
        switch (method) {
            case GET:
                // a GET request cannot carry the file body
                throw new InternalServiceException("GET not supported for file upload." );
            case POST:
                builder.POST(HttpRequest.BodyPublishers.ofByteArray(file));
                break;
            case PUT:
                builder.PUT(HttpRequest.BodyPublishers.ofByteArray(file));
                break;
            // DELETE drops the file bytes, and so does the default branch, which sends HEAD,
            // PATCH, OPTIONS and TRACE as GET.
            case DELETE:
                builder.DELETE();
                break;
            default:
                builder.GET();
                break;
        }
        HttpRequest request = builder.build();

        // Same retry rules as send, but always through the shared client, since file uploads have
        // no no-cert option.
        int i = 0;
        while (i <= _CALL_RETRIES) {
            try {
                response = client.send(request, HttpResponse.BodyHandlers.ofString());
                break;
            } catch (IOException | InterruptedException e) {
                retry(i, e, uri, logger);
            }
            i++;
        }
        logger.debug("SendAsync Complete");
        return response;
    }



    /**
     * Initialising the context with null key and trust managers makes it use the platform
     * defaults, so server certificates are still checked against the default trust store. Each
     * call returns a new client.
     */
    public static HttpClient getNoCertClient() throws InternalServiceException {
        HttpClient clientNoCert = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
                clientNoCert = HttpClient.newBuilder()
                    .sslContext(sslContext)
                    .build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new InternalServiceException("NoSuchAlgorithmException ",e );
        } catch (KeyManagementException e) {
            e.printStackTrace();
            throw new InternalServiceException("KeyManagementException",e );
        }
        return clientNoCert;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The map is stored by reference, so later changes to it reach the next send; subclasses rely
     * on this to install headers after the super constructor.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
