/*
 * Writes validated rows to AS400 tables. Every public method first passes its rows through
 * AS400DataValidator for the target table and then hands them to one writer. AS400Transaction
 * handles staged transactions with an optional processing step, AS400Insert handles plain inserts,
 * and AS400CURD handles upsert, update and insert of DataRow lists. The transaction methods differ
 * in whether they reuse a caller's transaction ID and whether a failed processing step throws or
 * comes back as false. The class is a lazily created singleton registered with HandleCacher.
 */
package com.weltarix.lambda.common.service;

import com.weltarix.lambda.common.as400.AS400CURD;
import com.weltarix.lambda.common.as400.AS400DataValidator;
import com.weltarix.lambda.common.as400.AS400Insert;
import com.weltarix.lambda.common.as400.AS400Transaction;
import com.weltarix.lambda.common.as400.DataRow;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.handler.HandleCacher;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AS400Service {
	private static final Logger logger = LogManager.getLogger(AS400Service.class);

		//this is Singleton
	    private static AS400Service single_instance = null;
	    private static final String region = System.getenv("AWS_REGION");

	    private AS400Service() {
	    	HandleCacher.getInstance().addHandle(this);
	    }

	    public static AS400Service getInstance()  
	    { 
	        if (single_instance == null) {
	        	single_instance = new AS400Service(); 
	        }
	  
	        return single_instance; 
	    } 

		/**
		 * Stages rows without processing them. It delegates with a null ID, so a new transaction
		 * is created, and with processTxn false, so processTransaction is never called and the new
		 * ID is returned.
		 */
		public Long stageTransaction(List<LinkedHashMap<String, Object>> itemList, String transationType, String tableName, String transationTypeField, String tranIdField, 
				String sourcePgmField, String sourceProgram, String as400DateField, String as400TimeField, Boolean trimOn) 
				throws InternalServiceException, InvalidRequestWarning {
		return stageTransactionAndProcess(null, itemList, transationType, tableName, transationTypeField, tranIdField, sourcePgmField, sourceProgram, as400DateField, as400TimeField, false, trimOn);
	}
	
	/**
	 * If transactionID is given, no new transaction is created and the rows are added under that
	 * ID. Passing null creates one. Returns the ID; a failed processTransaction throws
	 * InternalServiceException.
	 */
	public Long stageTransactionAndProcess(Long transactionID, List<LinkedHashMap<String, Object>> itemList, String transationType, String tableName, String transationTypeField, String tranIdField, 
			String sourcePgmField, String sourceProgram, String as400DateField, String as400TimeField, Boolean processTxn, Boolean trimOn) 
		throws InternalServiceException, InvalidRequestWarning {


		// Validation runs before any transaction is created, so rows rejected here leave no
		// transaction behind. The returned list, not the argument, is what gets inserted.
		itemList = AS400DataValidator.getInstance().validateData(itemList, tableName, trimOn);	
		AS400Transaction transaction = new AS400Transaction( transationType,
															transationTypeField,
															tableName,
															tranIdField,
															sourcePgmField,
															sourceProgram,
															as400DateField,
															as400TimeField);
		
		// For example, passing 42 skips createTransaction and inserts the rows under 42, while
		// passing null uses the ID that createTransaction returns.
		if (transactionID == null) {
			transactionID = transaction.createTransaction();
			logger.debug("Transaction Created...");
		}
		 
		// The ID is set on the transaction in both cases, before insertRequestData runs.
		transaction.setTransactionID(transactionID);
		transaction.insertRequestData(itemList);
		logger.debug("Data Inserted...");

		// Starts true so the check below cannot throw when processing is skipped. processTxn must
		// not be null, since unboxing a null Boolean throws NullPointerException.
		Boolean success = true;
		if (processTxn) {
			success = transaction.processTransaction();
		}
		logger.debug("Transaction Processed..." + success);
		// A false result from processTransaction becomes an exception here, unlike in
		// saveDatatoAs400, which returns it.
		if (!success) {
			throw new InternalServiceException("Transaction " + transactionID + " was not processed.");
		}
		return transactionID;
	}
	/**
	 * Shorter overload: it passes a null transaction type field, processes the transaction and
	 * does not trim.
	 */
	public Boolean saveDatatoAs400(List<LinkedHashMap<String, Object>> itemList, String transationType, String tableName, String tranIdField, 
			String sourcePgmField, String sourceProgram, String as400DateField, String as400TimeField) 
			throws InternalServiceException, InvalidRequestWarning {
		return saveDatatoAs400(itemList, transationType, tableName, null, tranIdField, sourcePgmField, sourceProgram, as400DateField, as400TimeField, true, false);
	}
		

	/**
	 * Always creates a new transaction and reports a processing failure as a false return instead
	 * of throwing. The ID that createTransaction returns is not passed back to the caller.
	 */
	public Boolean saveDatatoAs400(List<LinkedHashMap<String, Object>> itemList, String transationType, String tableName, String transationTypeField, String tranIdField, 
		String sourcePgmField, String sourceProgram, String as400DateField, String as400TimeField, Boolean processTxn, Boolean trimOn) 
	throws InternalServiceException, InvalidRequestWarning {


	itemList = AS400DataValidator.getInstance().validateData(itemList, tableName, trimOn);
	
	AS400Transaction transaction = new AS400Transaction( transationType,
														transationTypeField,
														tableName,
														tranIdField,
														sourcePgmField,
														sourceProgram,
														as400DateField,
														as400TimeField);
		
		transaction.createTransaction();
		logger.debug("Transaction Created...");

		 
		transaction.insertRequestData(itemList);
		logger.debug("Data Inserted...");


		Boolean success = true;
		if (processTxn) {
			success = transaction.processTransaction();
		}
		logger.debug("Transaction Processed..." + success);
		return success;
	}
		
	/**
	 * Inserts validated rows through AS400Insert with no transaction step. There is no false path,
	 * so true only means the calls returned without throwing.
	 */
	public Boolean insertDatatoAs400(List<LinkedHashMap<String, Object>> itemList, String tableName, Boolean trimOn) 
			throws InternalServiceException, InvalidRequestWarning  {

		itemList = AS400DataValidator.getInstance().validateData(itemList, tableName, trimOn);		
		AS400Insert transaction = new AS400Insert(tableName);
			
			logger.debug("Transaction Created...");
		 
		transaction.insertRequestData(itemList);
		logger.debug("Data Inserted...");

		return true;
	}
		

	/**
	 * Upserts DataRow objects through AS400CURD after DataRow validation. Like the update and
	 * insert methods below, it returns true once the write returns.
	 */
	public Boolean upsertDatatoAs400(List<DataRow> dataRows, String tableName, Boolean trimOn) 
			throws InternalServiceException, InvalidRequestWarning  {

		dataRows = AS400DataValidator.getInstance().validateDataRows(dataRows, tableName, trimOn);
		AS400CURD crud = new AS400CURD(tableName);
			
		logger.debug("Upset Strated...");
		crud.upsertRequestData(dataRows);
			
		logger.debug("Data Upserted...");
		return true;
	}
		

	/**
	 * Same flow as the upsert, but calls the CURD update path on the validated rows.
	 */
	public Boolean updateRequestData(List<DataRow> dataRows, String tableName, Boolean trimOn) 
			throws InternalServiceException, InvalidRequestWarning  {

		dataRows = AS400DataValidator.getInstance().validateDataRows(dataRows, tableName, trimOn);
		AS400CURD crud = new AS400CURD(tableName);
			
		logger.debug("Update Strated...");
		crud.updateRequestData(dataRows);
			
		logger.debug("Data Updated...");
		return true;
	}	
	/**
	 * Same flow again, using the CURD insert path rather than AS400Insert, and taking DataRow
	 * objects instead of maps.
	 */
	public Boolean insertRequestData(List<DataRow> dataRows, String tableName, Boolean trimOn)
 			throws InternalServiceException, InvalidRequestWarning  {

 		dataRows = AS400DataValidator.getInstance().validateDataRows(dataRows, tableName, trimOn);
 		AS400CURD crud = new AS400CURD(tableName);
 			
		logger.debug("Insert Strated...");
		crud.insertRequestData(dataRows);	
		logger.debug("Data Inserted...");
		return true;
	}
}
