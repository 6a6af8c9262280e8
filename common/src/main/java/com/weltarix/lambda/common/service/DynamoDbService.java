package com.weltarix.lambda.common.service;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.BatchGetItemOutcome;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemCollection;
import com.amazonaws.services.dynamodbv2.document.ScanOutcome;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.TableKeysAndAttributes;
import com.amazonaws.services.dynamodbv2.document.UpdateItemOutcome;
import com.amazonaws.services.dynamodbv2.document.spec.DeleteItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.ScanSpec;
import com.amazonaws.services.dynamodbv2.document.spec.UpdateItemSpec;
import com.amazonaws.services.dynamodbv2.document.utils.NameMap;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.Select;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.ExceptionHandler;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.weltarix.lambda.common.util.ListUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class interacts with DynamoDB
 **/
public class DynamoDbService {
	private static final Logger logger = LogManager.getLogger(DynamoDbService.class);
	/**
	 * Name of the numeric attribute that every upsert increments and that getVersion reads back.
	 */
	private static final String _VERSION_ATTRIBUTE = "version";
	private static DynamoDbService single_instance = null;
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Any value other than "true" in any letter case, including an unset variable, makes
	 * getConnection go straight to DynamoDB.
	 */
	private static final String _USEDAX = System.getenv("USEDAX")!=null?System.getenv("USEDAX").trim():"false";
	private static final String region = System.getenv("AWS_REGION");

	private DynamoDbService() {
		//HandleCacher registration
		HandleCacher.getInstance().addHandle(this);
	}

	/**
	 * Static method to create instance of Singleton class
	 * 
	 * @return DynamoDbService singleton object
	 */
	public static DynamoDbService getInstance() {
		// The instance is created lazily without synchronization, so two threads calling this at
		// once can each build one and register it twice with HandleCacher.
		if (single_instance == null) {
			single_instance = new DynamoDbService();
		}

		return single_instance;
	}

	/**
	 * This method is used to get DynamoDB dax connection
	 * 
	 * @return
	 * @throws DBException
	 */
	public AmazonDynamoDB getDaxConnection() throws DBException {
		return ConnectionFactory.getInstance().getDaxConnection();
	}	
	
	/**
	 * This method is used to get DynamoDB connection
	 * 
	 * @return
	 * @throws DBException
	 */
	public AmazonDynamoDB getDDBConnection() throws DBException {
		return ConnectionFactory.getInstance().getDynamoDBConnection();
	}	

	/**
	 * This method will return dax or ddb connection based on environment
	 * @return
	 * @throws DBException
	 */
	public AmazonDynamoDB getConnection() throws DBException{
		// Boolean.valueOf is case-insensitive and returns false for anything except "true", so
		// "TRUE" selects DAX and "yes" does not.
		Boolean useDax = Boolean.valueOf(_USEDAX);

		if (useDax == false){
			logger.debug("Calling Dynamodb direct without dax.");
			return getDDBConnection();
		}

		logger.debug("Calling Dynamodb using dax.");
		return getDaxConnection();
	}

	/**
	 * This method is used to create or update DDB Items
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Name of Primary Key
	 * @param primaryKey
	 *            Value of Primary Key
	 * @param nmap
	 *            nameMap containing key & value pair of additional columns to be
	 *            updated containing columnName as key with '#' prefix and
	 *            coulmnValue as value containing columnValue with ':' prefix
	 * @param vmap
	 *            ValueMap containing key & value pair of additional columns prefixed with ':' to be
	 *            updated
	 * @return String containing updated item as json
	 * @throws InternalServiceException
	 */
	public String upsertItem(String tableName, String primaryKeyName, String primaryKey, NameMap nmap, ValueMap vmap)
			throws InternalServiceException {
		return upsertItem(tableName, primaryKeyName, primaryKey,null,null, nmap, vmap);
	}

	/**
	 * This method is used to create or update DDB Items
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Name of Primary Key
	 * @param primaryKey
	 *            Value of Primary Key
	 * @param sortKeyName
	 *            Name of Sort Key
	 * @param sortKey
	 *            Value of Sort Key
	 * @param nmap
	 *            nameMap containing key & value pair of additional columns to be
	 *            updated containing columnName as key with '#' prefix and
	 *            coulmnValue as value containing columnValue with ':' prefix
	 * @param vmap
	 *            ValueMap containing key & value pair of additional columns to be
	 *            updated containing columnName as key with ':' prefix and
	 *            coulmnValue as value containing columnValue
	 * @return String containing updated item as json
	 * @throws InternalServiceException
	 */
	public String upsertItem(String tableName, String primaryKeyName, String primaryKey, String sortKeyName,
			String sortKey, NameMap nmap, ValueMap vmap)
			throws InternalServiceException {

		try {
			
			AmazonDynamoDB client = getConnection();
			DynamoDB dynamoDB = new DynamoDB(client);
			logger.debug("Created dynamoDB connection object.");

			// Every write adds 1 to the version attribute; if the item is new or has no version,
			// ADD treats it as 0, so the first write stores version 1.
			String updateExpression = "add version :v set ";

			// A null nmap or vmap fails here with a NullPointerException, which the generic catch
			// turns into "Failed to create/update items."
			if ((tableName == null) || (primaryKeyName == null) || (primaryKey == null) ||
					(nmap.keySet().size() == 0) ){
				throw new InternalServiceException ("Invalid configuration.");
			}

			if (nmap.keySet().size() != vmap.keySet().size()){
				throw new InternalServiceException ("NameMap size does not match with ValueMap.");
			}

			// Names and values are paired by position in key-set iteration order, so both maps
			// must iterate in matching order. For example, #a and #b paired with :a and :b give
			// "add version :v set #a=:a,#b=:b".
			String[] nameArray = nmap.keySet().toArray(new String[0]);
			String[] valueArray = vmap.keySet().toArray(new String[0]);

			logger.debug("nameArray is:{}",nameArray);
			logger.debug("valueArray is:{}",valueArray);

			for (int i=0;i<nameArray.length;i++){
				updateExpression=updateExpression+nameArray[i]+"="+valueArray[i];
				if (i!=nameArray.length-1){
					updateExpression=updateExpression+",";
				}
			}

			logger.debug("UpdateExpression is:{}",updateExpression);
			// The ":v" placeholder is added after the size check, so callers must not supply their
			// own ":v" key. The caller's ValueMap is also changed in place.
			vmap.withNumber(":v", 1);

			Table table = dynamoDB.getTable(tableName);

			UpdateItemSpec updateItemSpec = new UpdateItemSpec();

			if (sortKeyName != null) {
				updateItemSpec.withPrimaryKey(primaryKeyName, primaryKey, sortKeyName, sortKey);	
				logger.debug("primaryKeyName/value is:{}:{} and sortKeyName/value is:{}:{}",
						nameArray,primaryKey,sortKeyName,sortKey);
			}else {
				updateItemSpec.withPrimaryKey(primaryKeyName, primaryKey);	
				logger.debug("primaryKeyName is:{} and primaryKey is {}",
						primaryKeyName,primaryKey);
			}
			updateItemSpec.withUpdateExpression(updateExpression);
			updateItemSpec.withNameMap(nmap);
			updateItemSpec.withValueMap(vmap);
			updateItemSpec.withReturnValues(ReturnValue.ALL_NEW);


			logger.debug("Updating the item...");
			UpdateItemOutcome outcome = table.updateItem(updateItemSpec);
			// With ALL_NEW the returned item holds the key just written; the check fails if it
			// comes back absent or different, ignoring case and surrounding whitespace.
			String updateKey = outcome.getItem().getString(primaryKeyName)!=null?
					outcome.getItem().getString(primaryKeyName).trim():"";

			if (!primaryKey.equalsIgnoreCase(updateKey)){
				throw new InternalServiceException("Failed to save item, item key passed:"+primaryKey+
						" item key received:"+updateKey);	
			}

			logger.debug("UpdateItem succeeded:\n" + outcome.getItem().toJSONPretty());
			return outcome.getItem().toJSONPretty();

		}catch (InternalServiceException e) {			
			throw e;
		}catch (Exception e) {			
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException("Failed to create/update items.");
		}
	}

	/**
	 * This method is used to create or update DDB Items
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Name of Primary Key
	 * @param primaryKey
	 *            Value of Primary Key
	 * @param sortKeyName
	 *            Name of Sort Key
	 * @param sortKey
	 *            Value of Sort Key
	 * @param nmap
	 *            nameMap containing key & value pair of additional columns to be
	 *            updated containing columnName as key with '#' prefix and
	 *            coulmnValue as value containing columnValue with ':' prefix
	 * @param vmap
	 *            ValueMap containing key & value pair of additional columns to be
	 *            updated containing columnName as key with ':' prefix and
	 *            coulmnValue as value containing columnValue
	 * @param deleteMap
	 *            String[] containing key with '#' prefix and value
	 * @return String containing updated item as json
	 * @throws InternalServiceException
	 */
	public String upsertItem(String tableName, String primaryKeyName, String primaryKey, String sortKeyName,
			String sortKey, NameMap nmap, ValueMap vmap, String[] deleteMap)
			throws InternalServiceException {

		try {
			
			AmazonDynamoDB client = getConnection();
			DynamoDB dynamoDB = new DynamoDB(client);
			logger.debug("Created dynamoDB connection object.");

			String updateExpression = "";
			// Each deleteMap entry must already be a name usable in the expression, such as a '#'
			// placeholder present in nmap. For example, {"#x","#y"} gives "REMOVE #x,#y add
			// version :v set ...".
			if(deleteMap != null && deleteMap.length > 0) {
				String csvDelete = String.join(",", deleteMap);
				updateExpression = "REMOVE "+csvDelete+" add version :v set ";
			}
			else {
				updateExpression = "add version :v set ";
			}


			// nmap must still hold at least one entry even when only removals are intended,
			// because the SET clause cannot be empty.
			if ((tableName == null) || (primaryKeyName == null) || (primaryKey == null) ||
					(nmap.keySet().size() == 0) ){
				throw new InternalServiceException ("Invalid configuration.");
			}

			if (nmap.keySet().size() != vmap.keySet().size()){
				throw new InternalServiceException ("NameMap size does not match with ValueMap.");
			}

			String[] nameArray = nmap.keySet().toArray(new String[0]);
			String[] valueArray = vmap.keySet().toArray(new String[0]);

			logger.debug("nameArray is:{}",nameArray);
			logger.debug("valueArray is:{}",valueArray);

			for (int i=0;i<nameArray.length;i++){
				updateExpression=updateExpression+nameArray[i]+"="+valueArray[i];
				if (i!=nameArray.length-1){
					updateExpression=updateExpression+",";
				}
			}

			logger.debug("UpdateExpression is:{}",updateExpression);
			vmap.withNumber(":v", 1);

			Table table = dynamoDB.getTable(tableName);

			UpdateItemSpec updateItemSpec = new UpdateItemSpec();

			if (sortKeyName != null) {
				updateItemSpec.withPrimaryKey(primaryKeyName, primaryKey, sortKeyName, sortKey);	
				logger.debug("primaryKeyName/value is:{}:{} and sortKeyName/value is:{}:{}",
						nameArray,primaryKey,sortKeyName,sortKey);
			}else {
				updateItemSpec.withPrimaryKey(primaryKeyName, primaryKey);	
				logger.debug("primaryKeyName is:{} and primaryKey is {}",
						primaryKeyName,primaryKey);
			}
			updateItemSpec.withUpdateExpression(updateExpression);
			updateItemSpec.withNameMap(nmap);
			updateItemSpec.withValueMap(vmap);
			updateItemSpec.withReturnValues(ReturnValue.ALL_NEW);


			logger.debug("Updating the item...");
			UpdateItemOutcome outcome = table.updateItem(updateItemSpec);
			String updateKey = outcome.getItem().getString(primaryKeyName)!=null?
					outcome.getItem().getString(primaryKeyName).trim():"";

			if (!primaryKey.equalsIgnoreCase(updateKey)){
				throw new InternalServiceException("Failed to save item, item key passed:"+primaryKey+
						" item key received:"+updateKey);	
			}

			logger.debug("UpdateItem succeeded:\n" + outcome.getItem().toJSONPretty());
			return outcome.getItem().toJSONPretty();

		}catch (InternalServiceException e) {			
			throw e;
		}catch (Exception e) {			
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException("Failed to create/update items.");
		}
	}
	
	/**
	 * A method to delete all items of a table.
  	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Name of Primary Key
	 *            
	 * @return <code>void</code>
	 * @throws InternalServiceException
	 * @throws InvalidRequestException
	 * 
	 */
	public void deleteAllItems(String tableName, String primaryKeyName)
			throws InternalServiceException, InvalidRequestException {
		// This builds its own default client rather than calling getConnection, so it always
		// bypasses DAX and uses the default region and credentials.
		AmazonDynamoDB client = AmazonDynamoDBClientBuilder.defaultClient();

		ScanRequest scanRequest = new ScanRequest().withTableName(tableName);
		ScanResult result;

		do {
		    result = client.scan(scanRequest);
		    for (Map<String, AttributeValue> item : result.getItems()){
		    	Map<String,AttributeValue> key = new HashMap<String,AttributeValue>();
		    	// Only the partition key is copied into the delete key, so this works only for
		    	// tables without a sort key.
		    	key.put(primaryKeyName, item.get(primaryKeyName));
		        DeleteItemRequest deleteItemRequest = new DeleteItemRequest().withTableName(tableName).withKey(key);
		        client.deleteItem(deleteItemRequest);
		    }
		    // Pagination ends when a scan page returns no LastEvaluatedKey, which means the whole
		    // table has been visited.
		    scanRequest.setExclusiveStartKey(result.getLastEvaluatedKey());
		} while (result.getLastEvaluatedKey() != null);
		client.shutdown();
	}
	
	/**
	 * A method to delete DDB Item
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Name of Primary Key
	 * @param primaryKey
	 *            Value of Primary Key
	 * 
	 * @return <code>void</code>
	 * @throws InternalServiceException
	 * @throws InvalidRequestException
	 * 
	 */
	public void deleteItem(String tableName, String primaryKeyName, String primaryKey)
			throws InternalServiceException, InvalidRequestException {
		this.deleteItem(tableName, primaryKeyName, primaryKey,null,null);
	}
	
	/**
	 * A method to delete DDB Item
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Name of Primary Key
	 * @param primaryKey
	 *            Value of Primary Key
	 * @param sortKeyName
	 *            Name of Sort Key
	 * @param sortKey
	 *            Value of Sort Key
	 * 
	 * @return <code>void</code>
	 * @throws InternalServiceException
	 * 
	 */
	public void deleteItem(String tableName, String primaryKeyName, String primaryKey,String sortKeyName,String sortKey)
			throws InternalServiceException {

		try {			
			AmazonDynamoDB client = getConnection();
			DynamoDB dynamoDB = new DynamoDB(client);
			logger.debug("Created dynamoDB connection object.");

			Table table = dynamoDB.getTable(tableName);

			DeleteItemSpec deleteItemSpec = new DeleteItemSpec();
			
			if (sortKeyName != null)
				deleteItemSpec.withPrimaryKey(primaryKeyName, primaryKey, sortKeyName,sortKey);	
			else
				deleteItemSpec.withPrimaryKey(primaryKeyName,primaryKey);	

			logger.debug("Delete the item...");
			table.deleteItem(deleteItemSpec);

		}catch (Exception e) {			
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException("Unable to delete item:"+primaryKey+".");
		}
	}
	
	/**
	 * A method to return ddb Item for primary key
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Primary Key Name
	 * @param primaryKey
	 *            primary key value
	 * @return Item
	 * @throws DBException
	 */
	public Item getItem(String tableName, String primaryKeyName, String primaryKey) throws DBException {
		return this.getItem(tableName, primaryKeyName, primaryKey, null, null);
	}
	
	/**
	 * A method to return ddb Item for primary key
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Primary Key Name
	 * @param primaryKey
	 *            primary key value
	 *            
	 * @param sortKeyName
	 * 			   Sort Key Name
	 *            
	 * @param sortKey
	 *            sort key value
	 *            
	 * @return Item
	 * @throws DBException
	 */
	public Item getItem(String tableName, String primaryKeyName, String primaryKey,String sortKeyName,String sortKey)  throws DBException  {

			// Unlike the other reads, this method has no try block, so any SDK runtime exception
			// reaches the caller unwrapped. It returns null when no item matches.
			AmazonDynamoDB client = getConnection();
			DynamoDB dynamoDB = new DynamoDB(client);
			Table table = dynamoDB.getTable(tableName);
			GetItemSpec spec = new GetItemSpec();

			// An empty sort key name is treated the same as no sort key.
			if (sortKeyName != null && sortKeyName.length() > 0) {
				spec.withPrimaryKey(primaryKeyName,primaryKey,sortKeyName,sortKey);	
			}else {
				spec.withPrimaryKey(primaryKeyName,primaryKey);
			}

			logger.debug("Attempting to read the item...");
			Item outcome = table.getItem(spec);
			logger.debug("GetItem succeeded: " + outcome);


			return outcome;
	}
	
	/**
	 * A method to return ddb Items for the given primary keys
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Primary Key Name
	 * @param primaryKeys
	 *            primary key list
	 *            
	 * @return List<Item>
	 * @throws InternalServiceException
	 */
	public List<Item> getItems(String tableName, String primaryKeyName,
			List<String> primaryKeys) throws InternalServiceException{

		return getItems(tableName, primaryKeyName, null, primaryKeys, null);

	}

	/**
	 * A method to return ddb Items for the given primary and sort keys, read in batches of 100
	 * 
	 * @param tableName
	 *            DB Table Name
	 * @param primaryKeyName
	 *            Primary Key Name
	 * @param primaryKeys
	 *            primary key list
	 * @param sortKeyName
	 *            Sort Key Name
	 * @param sortKeys
	 *           Sort key list
	 * @return List<Item>
	 * @throws InternalServiceException
	 */
	public List<Item> getItems(String tableName, String primaryKeyName, String sortKeyName,
			List<String> primaryKeys, List<String> sortKeys) throws InternalServiceException{

		List<Item> allItems  = new ArrayList<Item>();
		AmazonDynamoDB client = null;
		try {
			client = getConnection();
		} catch (Exception e) {
			throw new InternalServiceException("error getting connection", e);
		}

		DynamoDB dynamoDB = new DynamoDB(client);
		ArrayList<InputKey> inputKeys = new ArrayList<InputKey>();

		// A sort key name and a sort key list must be given together or both left out.
		if ((sortKeyName != null && sortKeys == null) || (sortKeyName == null && sortKeys != null))
			throw new InternalServiceException ("Invalid sort key configuration.");

		// When sort keys are given, they must match the primary keys one for one. An empty
		// primaryKeys list makes no request and returns an empty list.
		if ((sortKeys != null) && (primaryKeys.size() != sortKeys.size()))
			throw new InternalServiceException ("Invalid key configuration.");

		for (int i=0;i<primaryKeys.size();i++) {
			inputKeys.add(new InputKey(primaryKeys.get(i),sortKeys!=null?sortKeys.get(i):null));
		}


		// Each batch holds at most 100 keys, which is the BatchGetItem limit per request. For
		// example, 250 keys produce batches of 100, 100 and 50.
		List<List<InputKey>> inputBatch = ListUtil.partition(inputKeys, 100);

		for (List<InputKey> inputKeyList:inputBatch) {

			ArrayList<String> keyList  = new ArrayList<String>();
			// Hash and range values are flattened into alternating pairs (pk1, sk1, pk2, sk2,
			// ...), which is the layout addHashAndRangePrimaryKeys expects.
			for (InputKey key: inputKeyList) {
				keyList.add(key.primaryKey);
				if (key.sortKey!=null)
					keyList.add(key.sortKey);
			}


			List<TableKeysAndAttributes> tables = new ArrayList<TableKeysAndAttributes>();		
			TableKeysAndAttributes table = new TableKeysAndAttributes(tableName);

			if (sortKeyName == null)
				table.addHashOnlyPrimaryKeys(primaryKeyName,keyList.toArray(new String[keyList.size()]));
			else {
				table.addHashAndRangePrimaryKeys(primaryKeyName,sortKeyName,
					keyList.toArray(new String[keyList.size()]));
			}
			tables.add(table);

			BatchGetItemOutcome outcome = dynamoDB.batchGetItem(tables.toArray(new TableKeysAndAttributes[tables.size()]));
			Map<String, KeysAndAttributes> unprocessed = null;

			// Unprocessed keys are retried immediately until none remain, with no delay or retry
			// limit. Items are collected from each response, and the order of the results is not
			// guaranteed.
			do {

				for (String tName: outcome.getTableItems().keySet()) {
					if (tName.equalsIgnoreCase(tableName)) {
						List<Item> items = outcome.getTableItems().get(tName);
						allItems.addAll(items);
						logger.debug("Number of items {} from table {}.", items.size(),tName);
					}
					else {
						throw new InternalServiceException ("Retrived table name does not match: "+tName);					
					}
				}

				unprocessed = outcome.getUnprocessedKeys();

				if (unprocessed.isEmpty()) 
					logger.debug("No unprocessed keys found");	
				else {
					logger.debug("Retrieving the unprocessed keys");
					outcome = dynamoDB.batchGetItemUnprocessed(unprocessed);				
				}

			} while (!unprocessed.isEmpty());
			
		}

		return allItems;
	}


	public void upsertList(List<Object> objectList, String tableName)throws InternalServiceException {

		try{
			// Objects are serialized to JSON with Jackson and written one put at a time; an
			// earlier put is not undone if a later one fails.
			AmazonDynamoDB client = getInstance().getConnection();
			DynamoDB dynamoDB = new DynamoDB(client);

			Table table = dynamoDB.getTable(tableName);

			logger.debug("Table name  :{}",tableName);
			logger.debug("Number of records  :{}",objectList.size());

			for (Object o:objectList){
				String jsonItem = mapper.writeValueAsString(o);						
				Item item =Item.fromJSON(jsonItem) ;
				table.putItem(item);
			}				
		}catch(DBException e) {
			throw new InternalServiceException("DBException while updating.",e);
		}catch(JsonProcessingException e) {
			throw new InternalServiceException("JsonProcessingException while updating.",e);
		}
	}

	/**
	 * This method will return version of dynamodb record
	 * @param tableName
	 * @param primaryKeyName
	 * @param primaryKey
	 * @param sortKeyName
	 * @param sortKey
	 * @return
	 * @throws DBException
	 */
	public BigDecimal getVersion(String tableName,String primaryKeyName,
			String primaryKey,String sortKeyName,String sortKey) throws DBException {

		Item item = this.getItem(tableName,primaryKeyName,primaryKey,sortKeyName,sortKey);
		// Returns null when the item does not exist or has no version attribute.
		BigDecimal version =(item!=null?item.getNumber(_VERSION_ATTRIBUTE):null);
		return version;
	}

	/**
	 * This method will load dax cache by scanning all records.
	 * @param tableName
	 * 
	 * @throws InternalServiceException
	 */
	public void loadDaxCache(String tableName) throws  InternalServiceException,DBException  {
		AmazonDynamoDB client = getConnection();
		DynamoDB dynamoDB = new DynamoDB(client);		
		Table table = dynamoDB.getTable(tableName);
		ScanSpec scanSpec = new ScanSpec();
		try {

			// The scan results are only iterated and thrown away; iterating pulls every page
			// through the client, which fills the DAX cache when DAX is active.
			ItemCollection<ScanOutcome> items = table.scan(scanSpec);

			Iterator<Item> iter = items.iterator();
			Item item=null;
			while (iter.hasNext()) {
				item = iter.next();
			}
			logger.debug("items.getAccumulatedScannedCount(; {}.)",items.getAccumulatedScannedCount());			

		}
		catch (Exception e) {
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException("Unable to load cache with error:"+e.getMessage());
		}			
	}


	public Iterator<Item> getAllRecords(String tableName )
			throws InternalServiceException, DBException {
		return this.getAllRecords(tableName,false);
	}
	
	public Iterator<Item> getAllRecords(String tableName,String... attributes)
 		   throws InternalServiceException, DBException {
		return this.getAllRecords(tableName, false, attributes);
}

	public Iterator<Item> getAllRecords(String tableName,Boolean consistentRead)
			throws InternalServiceException, DBException {

		AmazonDynamoDB client = getConnection();
		DynamoDB dynamoDB = new DynamoDB(client);		
		Table table = dynamoDB.getTable(tableName);

		ScanSpec scanSpec = new ScanSpec();

		// consistentRead is a Boolean, so passing null makes unboxing throw a NullPointerException
		// before the try block is reached.
		if (consistentRead)
			scanSpec.withConsistentRead(true);

		try {
			// The iterator loads pages lazily, so errors from later pages occur while the caller
			// iterates and are not caught by this try block.
			ItemCollection<ScanOutcome> items = table.scan(scanSpec);

			Iterator<Item> iter = items.iterator();

			return iter;
		}
		catch (Exception e) {
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException("Unable to Scan Table:"+e.getMessage());

		}
	}

	public Iterator<Item> getAllRecordsAllAttributes(String tableName,Boolean consistentRead)
			throws InternalServiceException, DBException {

		AmazonDynamoDB client = getConnection();
		DynamoDB dynamoDB = new DynamoDB(client);		
		Table table = dynamoDB.getTable(tableName);

		ScanSpec scanSpec = new ScanSpec();
		scanSpec.withSelect(Select.ALL_ATTRIBUTES);
		if (consistentRead)
			scanSpec.withConsistentRead(true);

		try {
			ItemCollection<ScanOutcome> items = table.scan(scanSpec);

			Iterator<Item> iter = items.iterator();

			return iter;
		}
		catch (Exception e) {
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException("Unable to Scan Table:"+e.getMessage());

		}
	}

	
	/**
	 * This method will perform full table scan to load all the records from db table.
	 * @param tableName
	 * @return
	 * @throws InternalServiceException
	 * @throws DBException
	 */
	public Iterator<Item> getAllRecords(String tableName, Boolean consistentRead, String... attributes)
			throws InternalServiceException, DBException {

		AmazonDynamoDB client = getConnection();
		DynamoDB dynamoDB = new DynamoDB(client);		
		Table table = dynamoDB.getTable(tableName);
		// A null or empty attribute list leaves the projection unset, so every attribute is
		// returned.
		ScanSpec scanSpec = new ScanSpec().withAttributesToGet(attributes);

		if (consistentRead)
			scanSpec.withConsistentRead(true);
		
		try {
			ItemCollection<ScanOutcome> items = table.scan(scanSpec);

			Iterator<Item> iter = items.iterator();

			return iter;
		}
		catch (Exception e) {
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new InternalServiceException("Unable to Scan Table:"+e.getMessage());

		}
	}


	/**
	 * Pairs a partition key value with its optional sort key value so that batching keeps each
	 * pair together.
	 */
	public static class InputKey{

		String primaryKey;
		String sortKey;

		public InputKey(String primaryKey,String sortKey){
			this.primaryKey = primaryKey;
			this.sortKey = sortKey;			
		}
	}
}
