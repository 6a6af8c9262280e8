/*
 * Fetches Responsys auth tokens and caches them in a static map keyed by the token URL joined with
 * the secret path. getResponsysToken returns a cached Token while it is within its timeout minus a
 * 5000 ms margin. Otherwise it reads credential JSON from SecretsManager, posts it form-encoded
 * with auth_type=password, parses authToken, issuedAt and endPoint from the reply, and stores the
 * new Token over the old entry. The instance is a lazy singleton, and neither getInstance nor the
 * cache uses any locking.
 */
package com.weltarix.lambda.common.remoteapi;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common token service for Responsys.
 * It reads the credentials from the aws secret manager and keeps the fetched tokens in memory.
 *
 */
public class TokenService {
    private static TokenService single_instance = null;
    private static final String _AUTH_TYPE_PASSWORD = "password";

    private static final Logger logger = LogManager.getLogger(TokenService.class);

    // Tokens cached per token endpoint and credential path
    private static HashMap<String, Token> tokenMaps = new HashMap<>();

    private TokenService(){

    }

    public static TokenService getInstance(){
        if(single_instance==null){
            single_instance = new  TokenService();
        }
        return single_instance;
    }

    /**
     * Gets the token from the token endpoint and caches it per endpoint and credential path.
     *
     * @param url
     * @param credentailPath Aws secret path
     * @param tokenTimeout token timeout in millisecs
     * @return Token
     * @throws InternalServiceException
     * @throws IOException
     * @throws InterruptedException
     */

    public Token getResponsysToken(String url,String credentailPath,Integer tokenTimeout) throws InternalServiceException, IOException, InterruptedException {

        if(url == null) throw new InternalServiceException("token endpoint is required.");
        if(credentailPath == null) throw new InternalServiceException("credentailPath for aws secret maanger  is required.");
        // Anything under 5000 ms is rejected because the freshness check subtracts a 5000 ms
        // margin. At exactly 5000 the margin leaves no lifetime, so every call fetches a new
        // token.
        if( tokenTimeout ==  null || tokenTimeout <5000)throw new InternalServiceException("tokenTimeout greater than 5000 is required.");

        String tokenKey = url+credentailPath;
        if(tokenMaps.containsKey(tokenKey)) {
            Token t = tokenMaps.get(tokenKey);
            // A token is reused while issued + timeout - 5000 is later than now. For a token
            // issued at 1,000,000 with a timeout of 60,000, it is served until 1,055,000 ms. A
            // stale entry stays in place until the new token overwrites it.
            if(t.getIssuedEpochtime() + tokenTimeout -5000 > System.currentTimeMillis()){
                return t;
            }
        }

        SecretsManager sm = SecretsManager.getInstance();
        // The secret must be a flat JSON object whose values are all strings, since each value is
        // passed to URLEncoder.encode below.
        String credJson = sm.getSecret(credentailPath);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        Map<String, String> parameters = mapper.readValue(credJson, HashMap.class);
        // always request password authentication
        parameters.put("auth_type",_AUTH_TYPE_PASSWORD);
        // Only values are URL-encoded, keys go in as written, and the order follows HashMap
        // iteration. So {"username":"a b"} becomes "username=a+b" and "auth_type=password" joined
        // by "&" in either order.
        String form = parameters.keySet().stream()
                .map(key -> key + "=" + URLEncoder.encode(parameters.get(key), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .headers("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        // There is a single attempt with no retry, and IOException and InterruptedException go
        // straight to the caller.
        HttpResponse<?> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        logger.debug("Token response status {}", response.statusCode());
        // An empty body is rejected whatever the status code is, and so is any status but 200.
        if(response.body() == null || response.body().toString().length() == 0){
            throw new InternalServiceException("Credetail not found for path :"+ credentailPath);
        }
        if(response.statusCode() != 200){
            throw new InternalServiceException("Error getting token " + response.body());
        }
        // authToken and endPoint must be strings. A missing issuedAt becomes the text "null",
        // which Token rejects with NumberFormatException, so nothing is cached.
        Map<String, Object> responsysCred = mapper.readValue(response.body().toString(), HashMap.class);
        // issuedAt is epoch milliseconds, sent as a JSON number or a string.
        Token token = new Token((String) responsysCred.get("authToken"), String.valueOf(responsysCred.get("issuedAt")), (String) responsysCred.get("endPoint"));
        tokenMaps.put(tokenKey,token);
        return token;
    }


    /**
     * Holds the token text, its issue time in epoch milliseconds and the endpoint returned with
     * it. The cache check reads only the issue time.
     */
    public static class Token {
        private String token;
        private Long issuedEpochtime;
        private Integer expireEpochtime;
        private String endPoint;


        /**
         * The issue time arrives as text and is parsed here, so non-numeric text throws
         * NumberFormatException.
         */
        public Token(String token, String  issuedEpochtime, String endPoint) {
            this.token = token;
            this.issuedEpochtime = Long.parseLong(issuedEpochtime);
            this.endPoint = endPoint;
        }

        public Token() {

        }

        public Token(String token, Long issuedEpochtime, Integer expireEpochtime) {
            this.token = token;
            this.issuedEpochtime = issuedEpochtime;
            this.expireEpochtime = expireEpochtime;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public Long getIssuedEpochtime() {
            return issuedEpochtime;
        }

        public void setIssuedEpochtime(Long issuedEpochtime) {
            this.issuedEpochtime = issuedEpochtime;
        }

        public Integer getExpireEpochtime() {
            return expireEpochtime;
        }

        public void setExpireEpochtime(Integer expireEpochtime) {
            this.expireEpochtime = expireEpochtime;
        }

        public String getEndPoint() {
            return endPoint;
        }

        public void setEndPoint(String endPoint) {
            this.endPoint = endPoint;
        }
    }
}
