/*
 * Base for DAOs over DynamoDB tables. It forwards each item operation to one DynamoDbService
 * singleton held in a static field, so all subclasses share it. The overloads without a sort key
 * pass null for the sort key name and value, letting a single service method handle both
 * partition-only and composite keys. getDaxConnection asks ConnectionFactory directly, while
 * getConnection asks the service.
 */
package com.weltarix.lambda.common.dao;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.utils.NameMap;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.service.DynamoDbService;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DaxDataAccessObject extends DAOSuper{

    private static Logger logger = LogManager.getLogger(DaxDataAccessObject.class);

    private static final DynamoDbService ddService = DynamoDbService.getInstance();

    // Return a connection to the specified database
    protected AmazonDynamoDB getDaxConnection() throws DBException {
        return ConnectionFactory.getInstance().getDaxConnection();

    }

    protected AmazonDynamoDB getConnection() throws DBException {
        return ddService.getConnection();
    }


    protected String upsertItem(String tableName, String primaryKeyName, String primaryKey, NameMap nmap, ValueMap vmap) throws InternalServiceException{
       // The null sort key name and value mark a table keyed by partition key alone.
       return ddService.upsertItem(tableName, primaryKeyName, primaryKey, null, null, nmap, vmap);

    }

    protected String upsertItem(String tableName, String primaryKeyName, String primaryKey, String sortKeyName, String sortKey, NameMap nmap, ValueMap vmap) throws InternalServiceException{
       return ddService.upsertItem(tableName, primaryKeyName, primaryKey, sortKeyName, sortKey, nmap, vmap);

    }

    /**
     * Public, unlike the other upsert overloads. deleteMap is passed through unchanged, and the
     * service decides how it is applied.
     */
    public String upsertItem(String tableName, String primaryKeyName, String primaryKey, String sortKeyName, String sortKey, NameMap nmap, ValueMap vmap, String[] deleteMap) throws InternalServiceException{
        return ddService.upsertItem(tableName, primaryKeyName, primaryKey, sortKeyName, sortKey, nmap, vmap, deleteMap);
    }

    protected void deleteItem(String tableName, String primaryKeyName, String primaryKey) throws InternalServiceException{
        // The null sort key arguments serve partition-only tables, as in the upsert overload.
        ddService.deleteItem(tableName, primaryKeyName, primaryKey, null, null);
     
     }

    protected void deleteItem(String tableName, String primaryKeyName, String primaryKey, String sortKeyName, String sortKey) throws InternalServiceException{
        ddService.deleteItem(tableName, primaryKeyName, primaryKey, sortKeyName, sortKey);
     
     }
     
    protected Item getItem(String tableName, String primaryKeyName, String primaryKey) throws DBException{
        return ddService.getItem(tableName, primaryKeyName, primaryKey, null, null);
     
     }
     
    protected Item getItem(String tableName, String primaryKeyName, String primaryKey, String sortKeyName, String sortKey) throws DBException{
        return ddService.getItem(tableName, primaryKeyName, primaryKey, sortKeyName, sortKey);
     
    }

    /**
     * The version comes from the service, looked up by the full key.
     */
    protected BigDecimal getVersion(String tableName, String primaryKeyName, String primaryKey, String sortKeyName, String sortKey) throws DBException{
        return ddService.getVersion(tableName, primaryKeyName, primaryKey, sortKeyName, sortKey);
    
    }

    protected void loadDaxCache(String tableName) throws InternalServiceException, DBException {
        // The table name is all this layer passes; how the cache is filled is decided by the
        // service.
        ddService.loadDaxCache(tableName);
    }

    protected Iterator<Item> getAllRecords(String tableName) throws InternalServiceException, DBException{
        // Returns the service's iterator, so items may be fetched lazily while the caller walks
        // it.
        return ddService.getAllRecords(tableName);
    }

    public List<Item> getItems(String tableName, String primaryKeyName, List<String> primaryKeys) throws InternalServiceException {
        return ddService.getItems(tableName, primaryKeyName, primaryKeys);
    }
    
    public List<Item> getItems(String tableName, String primaryKeyName, String sortKeyName, List<String> primaryKeys, List<String> sortKeys) throws InternalServiceException {
        return ddService.getItems(tableName, primaryKeyName, sortKeyName, primaryKeys, sortKeys);
    }

    protected Iterator<Item> getAllRecords(String tableName, Boolean consistentRead) throws InternalServiceException, DBException{
        // Adds only the consistentRead flag to the other overload and forwards it unchanged.
        return ddService.getAllRecords(tableName, consistentRead);
    }
}
