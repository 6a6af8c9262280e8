/*
 * Runs an AS400 transaction in three steps. createTransaction calls the CRTTRN procedure and keeps
 * the returned id. insertRequestData stamps that id, plus optional type, source program, date and
 * time fields, onto each row before batch-inserting them. processTransaction calls PRCTRN with the
 * same id and reports whether it returned code 0. The id lives in transactionID, so
 * createTransaction or setTransactionID must come before the other two calls on the same instance.
 * insertRequestDataRaw does the batch insert without stamping, building its INSERT from the first
 * row's keys held in the shared columns list.
 */
package com.weltarix.lambda.common.as400;

import com.weltarix.lambda.common.connection.AS400Connection;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.logging.Performance;
import com.weltarix.lambda.common.util.DateUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AS400Transaction {

	private static final Logger logger = LogManager.getLogger(AS400Transaction.class);

	private static final ConnectionFactory connFactory = ConnectionFactory.getInstance();

	private static final String EMPTY_SPACE = " ";
	private static final String EMPTY_STR = "";
	
	private static final String CALL_CRTTRN = "{call CRTTRN (?, ?, ?, ?, ?, ?)}";
	private static final String CALL_PRCTRN = "{call PRCTRN (?, ?, ?, ?, ?)}";

	private static final String SRC_PRGM = "AWS_LAMBDA";

	private String transationType;
	/**
	 * Null means the transaction type is not written into rows.
	 */
	private String transationTypeField;
	private String tableName;
	private String tranIdField;
	/**
	 * Set by createTransaction or setTransactionID; processTransaction rejects null and 0.
	 */
	private Long transactionID;
	private String sourcePgmField;
	private String sourceProgram;
	
	/**
	 * Column names for the stamped date and time; a null name skips that stamp.
	 */
	String as400AuditDateField;	
	String as400AuditTimeField;
	
	private List<String> columns = new ArrayList<String>();	
	
	public AS400Transaction(String transationType, String transationTypeField, String tableName,
			String tranIdField, String sourcePgmField, String sourceProgram, String as400DateField, String as400TimeField) {
		this.transationType = transationType;
		this.tableName= tableName;
		this.tranIdField = tranIdField;
		this.sourcePgmField = sourcePgmField;
		// A null sourceProgram falls back to SRC_PRGM.
		this.sourceProgram = sourceProgram != null ? sourceProgram: SRC_PRGM;
		this.transationTypeField = transationTypeField;
		this.as400AuditDateField = as400DateField;
		this.as400AuditTimeField = as400TimeField;
	}	
	
	public AS400Transaction(String transationType, String tableName,
			String tranIdField, String sourcePgmField, String sourceProgram, String as400DateField, String as400TimeField) {
		// Passes null for transationTypeField, so rows built through this constructor never get
		// the type stamped.
		this(transationType, null,  tableName,
				 tranIdField, sourcePgmField, sourceProgram, as400DateField, as400TimeField);
	}	
	

	
	
	/**
	 * Out parameter 4 carries the new id. getLong returns 0 when it is SQL NULL, and
	 * processTransaction later refuses 0. Parameters 5 and 6 are registered but not read.
	 */
	public Long createTransaction() throws InternalServiceException {
		
		Performance p1 = new Performance("Create As400 Transaction....", logger);
        p1.start();
        CallableStatement cstmt = null;
        try {
            Connection con = connFactory.getAS400Connection();
            logger.debug("AS400 Connection Success");
            cstmt = con.prepareCall(CALL_CRTTRN);
            cstmt.setString(1, transationType);
            cstmt.setString(2, EMPTY_STR);
            cstmt.setString(3, EMPTY_SPACE);
            cstmt.registerOutParameter(4, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(5, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(6, java.sql.Types.VARCHAR);
            
            cstmt.execute();
            logger.debug("AS400 Callable Statement Success");
            this.transactionID = cstmt.getLong(4);
            logger.info("AS400 TransactionID: " + this.transactionID);
            
        } catch (Exception e) {
            throw new InternalServiceException(e);
        } finally {
            AS400Connection.closeStatement(cstmt);
        }
        p1.end();
        return this.transactionID;
    }
	
	
	
	public int[] insertRequestData(List<LinkedHashMap<String, Object>> itemList) throws InternalServiceException {
		// Date and time are taken once, so every row in one call gets the same stamp.
		Long cyymmdd = DateUtil.convertToAS400Date(new Date(System.currentTimeMillis()));
		Long ctime = DateUtil.getcurrentUTCTime();
		if(tranIdField == null) {
			throw new InternalServiceException("tranIdField is required.");
		}
		// put replaces the values of existing keys in place and appends new keys at the end. Rows
		// that share the same own keys therefore still share one column order after stamping.
		for(LinkedHashMap<String, Object> row: itemList){
			// transactionID is written as is, so calling this before createTransaction or
			// setTransactionID stores null in the id column.
			row.put(tranIdField, transactionID);
			if(this.transationTypeField != null) {
				row.put(transationTypeField, transationType);	
			}
			if(sourcePgmField != null) {
				// Checked per row, though the value is fixed per instance; a longer name stops the
				// call before any insert.
				if(sourceProgram.length()>10) {
					throw new InternalServiceException("source program cannot be more than 10 char");
				}
				row.put(sourcePgmField, sourceProgram);
			}
			if(as400AuditDateField != null) {
				row.put(as400AuditDateField, cyymmdd);
			}
			if(as400AuditTimeField != null) {
				row.put(as400AuditTimeField, ctime);
			}
		}
		return insertRequestDataRaw(itemList);
	}	
	

	/**
	 * Uses the same batch pattern as the other inserts. The first row's key order defines columns,
	 * and each row must match it ignoring case. The batch commits once or rolls back, and an empty
	 * list returns null.
	 */
	public int[] insertRequestDataRaw(List<LinkedHashMap<String, Object>> itemList) throws InternalServiceException {

		Performance p1 = new Performance("Insert Request Data Raw....", logger);
		p1.start();
		if (itemList.size() > 0) {
			Connection conn = null;
			PreparedStatement ps = null;
			try {
				LinkedHashMap<String, Object> firstItem = itemList.get(0);
				conn = connFactory.getAS400Connection();
				logger.debug("AS400 Connection Success");

				String query = getInsertStatement(firstItem);
				logger.debug("Query created {}", query);

				ps = conn.prepareStatement(query);
				// Auto-commit is off so the batch commits or rolls back as one unit.
				conn.setAutoCommit(false);

				for (LinkedHashMap<String, Object> row : itemList) {
					ps.clearParameters();
					int columnIndex = 0;
					for (String key : row.keySet()) {
						Object value = row.get(key);
						if (!columns.get(columnIndex).equalsIgnoreCase(key)) {
							throw new InternalServiceException(
									"Invalid column " + key + "for record " + columnIndex);
						}
						ps.setObject(columnIndex + 1, value);
						columnIndex++;
					}

					ps.addBatch();
				}

				int[] result = ps.executeBatch();
				logger.debug("Batch Executed {}", result);

				conn.commit();
				logger.debug("Data Committed {}", result);
				p1.end();
				return result;
			} catch (Exception e) {
				AS400Connection.rollback(conn);
				throw new InternalServiceException(e);
			} finally {
				AS400Connection.closeStatement(ps);
			}

		}
		p1.end();
		return null;
	}
	
	
	

    public boolean processTransaction() throws InternalServiceException {
        Performance p1 = new Performance("Process AS400 Transaction....", logger);
        p1.start();
        // A failed call throws before the check, so the result depends on out parameter 4 alone.
        // getInt yields 0 for an SQL NULL.
        int returnCode = -1;
        if(this.transactionID == null || this.transactionID == 0) {
            throw new InternalServiceException("Invalid As400 Tranaction Id");
        }
        CallableStatement cstmt = null;
        try {
            Connection con = connFactory.getAS400Connection();
            logger.debug("AS400 Connection Success");
            cstmt = con.prepareCall(CALL_PRCTRN);
            cstmt.setLong(1, this.transactionID);
            cstmt.setString(2, transationType);
            cstmt.setString(3, EMPTY_SPACE);
            cstmt.registerOutParameter(4, java.sql.Types.NUMERIC);
            cstmt.registerOutParameter(5, java.sql.Types.VARCHAR);
            cstmt.execute();
            logger.debug("AS400 Callable Statement Success");
            returnCode = cstmt.getInt(4);
            logger.info("AS400 TransactionID: " + this.transactionID);
            String returnMsg = cstmt.getString(5);
            logger.info("Process Transaction Return Msg: " + returnMsg);
        } catch (Exception e) {
            throw new InternalServiceException(e);
        } finally {
            AS400Connection.closeStatement(cstmt);
        }
        p1.end();
        // Only return code 0 counts as success; the message in parameter 5 is only logged.
        if(returnCode == 0) {
            return true;
        }else {
            return false;
        }
    }	
	
	
	

	/**
	 * Resets columns to this first row's upper-cased key order for the binding check.
	 */
	private String getInsertStatement(LinkedHashMap<String, Object> firstItem) {
		columns.clear();
		List<String> columnPlaceholder = new ArrayList<String>();
		List<String> columnIdentifiers = new ArrayList<String>();
		for (String column : firstItem.keySet()) {
			columns.add(column.toUpperCase());
			columnIdentifiers.add(quoteIdentifier(column));
			columnPlaceholder.add("?");
		}

		String queryPart1 = String.join(",", columnIdentifiers);
		String queryPart2 = String.join(",", columnPlaceholder);

		String query = "INSERT INTO " + this.tableName + " (" + queryPart1 + ") VALUES (" + queryPart2 + ")";

		return query;
	}

	/**
	 * Wraps the trimmed, upper-cased name in double quotes, doubling any embedded ones.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.trim().toUpperCase().replace("\"", "\"\"") + "\"";
	}

	public Long getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(Long transactionID) {
		this.transactionID = transactionID;
	}
	

	
}
