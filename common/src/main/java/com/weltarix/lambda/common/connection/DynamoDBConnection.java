/*
 * Builds and caches the AWS DynamoDB and DAX clients for the process, holding at most one of each
 * in a map so later calls reuse them. getInstance hands out one shared object, and its constructor
 * registers that object with HandleCacher so renewConnections can be called later to rebuild
 * whichever clients already exist. getDaxConnection falls back to the plain DynamoDB client when
 * USEDAX turns DAX off. Whenever a client is rebuilt, the one it replaces is shut down.
 */
package com.weltarix.lambda.common.connection;

import com.amazon.dax.client.dynamodbv2.AmazonDaxClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamoDBConnection {
    private final static Logger logger = LogManager.getLogger(DynamoDBConnection.class);
    
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static DynamoDBConnection single_instance = null;
    private final static String DYNAMO_DB = "DYNAMO_DB";
    private final static String DAX_DB = "DAX_DB";
    /**
     * Read once when the class loads, so a later change to AWS_REGION has no effect on clients
     * built afterwards.
     */
    private static final String region = System.getenv("AWS_REGION");

    /**
     * Holds the cached clients under the DYNAMO_DB and DAX_DB keys as Object, so each getter casts
     * back to AmazonDynamoDB.
     */
    private HashMap<String,Object> connectionMap = new HashMap<String,Object>();

    /**
     * Boolean.valueOf is true only for "true" in any case: unset gives "true" and so true, " TRUE
     * " trims to true, and "yes" or "1" gives false.
     */
    private final static Boolean _USEDAX = Boolean.valueOf(System.getenv("USEDAX") != null ? System.getenv("USEDAX").trim() : "true");

    private DynamoDBConnection(){
        //need this so that we could regenerate connection during cache clean up event.
        HandleCacher.getInstance().addHandle(this);
        
    }
    
    public static DynamoDBConnection getInstance(){
        if(single_instance == null){
            single_instance = new DynamoDBConnection();
        }
        return single_instance;
    }

    
    /**
     * Rebuilds only the clients already in the map, so if nothing has been created yet this does
     * nothing. With DAX off no DAX_DB entry is ever stored, so only the DynamoDB client gets
     * renewed.
     */
    public void renewConnections() throws JsonMappingException, JsonProcessingException, ClassNotFoundException, DBException{
        if(connectionMap.get(DYNAMO_DB) != null){
            getDynamoDBConnection(true);
        }

        if(connectionMap.get(DAX_DB) != null){
            getDaxConnection(true);
        }
    }

    public AmazonDynamoDB getDynamoDBConnection(){
        return getDynamoDBConnection(false);
    }

    /**
     * Returns the cached client unless none exists or forceNew is true; in either case it builds a
     * new client for the region and stores it.
     */
    public AmazonDynamoDB getDynamoDBConnection(Boolean forceNew){
        AmazonDynamoDB conn = (AmazonDynamoDB) connectionMap.get(DYNAMO_DB);
        if ( conn == null || forceNew) {
            logger.debug("Creating a DynamoDB client");
            // a renewed client replaces the old one, which is shut down
            if (conn != null) conn.shutdown();
            conn = AmazonDynamoDBClientBuilder.standard()
            .withRegion(region).build();
            connectionMap.put(DYNAMO_DB, conn);
        };
        return conn;
    }
    
    public AmazonDynamoDB getDaxConnection() throws DBException {
        return getDaxConnection(false);
    }
    /**
     * With DAX on, the DAXENDPOINT check runs only when a client must be built, so a cached DAX
     * client is still returned even if the variable is unset.
     */
    public AmazonDynamoDB getDaxConnection(Boolean forceNew) throws DBException {
        if( _USEDAX )
        {
            AmazonDynamoDB conn = (AmazonDynamoDB) connectionMap.get(DAX_DB);
            if(conn == null || forceNew){
                String daxEndpoint = System.getenv("DAXENDPOINT");
                if(daxEndpoint == null){
                    throw new DBException("Dax endpoint is required.");
                } else {
                    daxEndpoint = daxEndpoint.trim();
                }
                logger.debug("Creating a DAX client with cluster endpoint " + daxEndpoint);   
                logger.debug("Creating a DAX client with region " + region);   
                AmazonDaxClientBuilder daxClientBuilder = AmazonDaxClientBuilder.standard();    
                logger.debug("Creating a DAX client with AmazonDaxClientBuilder " + daxClientBuilder);                 
                daxClientBuilder.withRegion(region).withEndpointConfiguration(daxEndpoint);
                // The old client is shut down only after the new one is stored; if build() throws,
                // the map keeps the old client and it is not shut down.
                AmazonDynamoDB old = conn;
                conn =  daxClientBuilder.build();
                connectionMap.put(DAX_DB, conn);
                // the client it replaces is shut down
                if (old != null) old.shutdown();
                logger.debug("Creating a DAX client with AmazonDynamoDB " + conn);                
            }
            return conn; }
        else
        {
            // With DAX off, a forced renewal here renews the shared plain DynamoDB client.
            return getDynamoDBConnection(forceNew);
        }
    }
}
