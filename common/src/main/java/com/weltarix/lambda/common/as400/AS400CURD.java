/*
 * Writes DataRow lists to one AS400 table through JDBC batches, choosing for each row between
 * INSERT and UPDATE. upsertRequestData first runs selectRequestData, which issues one SELECT per
 * row on its unique columns and flags rows that already exist. It then sends unflagged rows to
 * insertRequestData and flagged ones to updateRequestData. Each batch method builds its SQL from
 * the first row, records the expected column order in the shared columns list, and binds every row
 * against that order. It then commits once, or rolls back and throws InternalServiceException.
 * Because each statement build rebuilds columns, one instance should not run two batches at the
 * same time.
 */
package com.weltarix.lambda.common.as400;

import com.weltarix.lambda.common.as400.DataRow.DataColumn;
import com.weltarix.lambda.common.connection.AS400Connection;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.logging.Performance;
import com.weltarix.lambda.common.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AS400CURD {

	private static final Logger logger = LogManager.getLogger(AS400CURD.class);

	private static final ConnectionFactory connFactory = ConnectionFactory.getInstance();

	/**
	 * The table name is spliced into the SQL as given, without the quoting applied to column
	 * names.
	 */
	private String tableName;
	/**
	 * Upper-cased column names in placeholder order, filled by getInsertStatement or
	 * getUpdateStatement and read by the batch loops to check each row.
	 */
	private List<String> columns = new ArrayList<String>();	
	
	public AS400CURD(String tableName) {
		this.tableName = tableName;

	}

	
	/**
	 * Inserts run and commit before updates start. Either list may be empty, in which case that
	 * batch method returns null without touching the table.
	 */
	public void upsertRequestData(List<DataRow> dataRows ) throws InternalServiceException {

		// Returns the same list with recordExist set to true on rows that matched; rows with no
		// match keep whatever flag they already had.
		List<DataRow> selectedRows = selectRequestData(dataRows);
		List<DataRow> rowsToUpdate= new ArrayList<DataRow>();
		List<DataRow> rowsToInsert= new ArrayList<DataRow>();
		
		for (DataRow aRow: selectedRows) {
			if (aRow.getRecordExist() ) {
				rowsToUpdate.add(aRow);
			}else {
				rowsToInsert.add(aRow);
			}
		}
		
		insertRequestData(rowsToInsert);
		updateRequestData(rowsToUpdate);
	}
	

	/**
	 * Every row must carry the same columns in the same order as the first row. A name mismatch,
	 * or a row with more columns than the first, aborts the whole batch with a rollback. Returns
	 * the driver's per-row update counts, or null for an empty list.
	 */
	public int[] insertRequestData(List<DataRow> dataRows) throws InternalServiceException {

		Performance p1 = new Performance("Insert Request Data Raw....", logger);
		if (dataRows.size() > 0) {
			Connection conn = null;
			PreparedStatement ps = null;
			try {
				p1.start();
				DataRow firstItem = dataRows.get(0);
				conn = connFactory.getAS400Connection();
				logger.debug("AS400 Connection Success");

				String query = getInsertStatement(firstItem);
				logger.debug("Query created {}", query);

				ps = conn.prepareStatement(query);
				// Auto-commit is turned off so the whole batch commits or rolls back as one unit.
				conn.setAutoCommit(false);

				for (DataRow aRow : dataRows) {
					ps.clearParameters();
					int columnIndex = 0;
					for (DataColumn  dataColumn : aRow.getDataColumns()) {
						Object value = dataColumn.getValue();
						// Names are compared ignoring case against the upper-cased names taken
						// from the first row.
						if (!columns.get(columnIndex).equalsIgnoreCase(dataColumn.getColumnName())) {
							throw new InternalServiceException(
									"Invalid column " + dataColumn.getColumnName() + "for record " + columnIndex);
						}
						// JDBC parameters are 1-based, hence columnIndex + 1.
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
		return null;
	}

	/**
	 * Binds non-unique columns first, in SET order, then unique columns in WHERE order, matching
	 * getUpdateStatement. For columns A (unique), B and C the query is SET "B"=?,"C"=? WHERE
	 * "A"=?, and the values bind as B to 1, C to 2 and A to 3.
	 */
	public int[] updateRequestData(List<DataRow> dataRows) throws InternalServiceException {

		Performance p1 = new Performance("Update Request Data Raw....", logger);
		if (dataRows.size() > 0) {
			Connection conn = null;
			PreparedStatement ps = null;
			try {
				p1.start();
				DataRow firstItem = dataRows.get(0);
				conn = connFactory.getAS400Connection();
				logger.debug("AS400 Connection Success");

				String query = getUpdateStatement(firstItem);
				logger.debug("Query created {}", query);

				ps = conn.prepareStatement(query);
				conn.setAutoCommit(false);

				for (DataRow aRow : dataRows) {
					ps.clearParameters();
					int columnIndex = 0;
					for (DataColumn  dataColumn : aRow.getDataColumns()) {
						
						// Only non-unique columns are checked against columns, since
						// getUpdateStatement records just those.
						if (dataColumn.getUnique() == false) {
							Object value = dataColumn.getValue();
							if (!columns.get(columnIndex).equalsIgnoreCase(dataColumn.getColumnName())) {
								throw new InternalServiceException(
										"Invalid column " + dataColumn.getColumnName() + "for record " + columnIndex);
							}
							ps.setObject(columnIndex + 1, value);
							columnIndex++;
						}						
					}

					// set primary column of conditions
					for (DataColumn  dataColumn : aRow.getDataColumns()) {
						// columnIndex continues from the SET count, so the WHERE parameters follow
						// the SET ones.
						if (dataColumn.getUnique() == true) {
							Object value = dataColumn.getValue();
							ps.setObject(columnIndex + 1, value);
							columnIndex++;
						}						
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
		return null;
	}	
	
	
	
	/**
	 * Builds and runs a separate SELECT for each row from that row's own unique columns, so rows
	 * need not agree on which columns are unique. The first failure throws, and later rows are
	 * left unflagged.
	 */
	public List<DataRow> selectRequestData(List<DataRow> dataRows) throws InternalServiceException {
		Performance p1 = new Performance("Select Request Data Raws....", logger);
		p1.start();
		for (DataRow aRow: dataRows) {
			PreparedStatement ps = null;
			try {
				Connection conn = connFactory.getAS400Connection();
				logger.debug("AS400 Connection Success");

				String query = getSelectStatement(aRow);
				logger.debug("Query created {}", query);

				ps = conn.prepareStatement(query);
				int columnIndex = 0;
	            // set unique conditions, so as to differentiate the inserts and update rows
				for (DataColumn  dataColumn : aRow.getDataColumns()) {
					if (dataColumn.getUnique() == true) {
						Object value = dataColumn.getValue();
						ps.setObject(columnIndex + 1, value);
						columnIndex++;
					}
				}
								
				ResultSet  rs = ps.executeQuery();
				// A single matching row is enough to mark the record as existing.
				if (rs.next()) {
					aRow.setRecordExist(true);
				}
				
			} catch (Exception e) {
				throw new InternalServiceException(e);
			} finally {
				// closing the statement also closes its result set
				AS400Connection.closeStatement(ps);
			}
		}

		p1.end();
		return dataRows;
	}
	

	/**
	 * Also resets columns, so the batch loop checks each row against this first row's order.
	 */
	private String getInsertStatement(DataRow firstItem) {
		columns.clear();
		List<String> columnPlaceholder = new ArrayList<String>();
		List<String> columnIdentifiers = new ArrayList<String>();
		for (DataColumn dataColumn : firstItem.getDataColumns()) {
			columns.add(dataColumn.getColumnName().toUpperCase());
			columnIdentifiers.add(quoteIdentifier(dataColumn.getColumnName()));
			columnPlaceholder.add("?");
		}

		String queryPart1 = String.join(",", columnIdentifiers);
		String queryPart2 = String.join(",", columnPlaceholder);

		String query = "INSERT INTO " + this.tableName + " (" + queryPart1 + ") VALUES (" + queryPart2 + ")";

		return query;
	}

	
	/**
	 * Both the selected columns and the WHERE conditions come from unique columns only, joined
	 * with commas and AND through StringUtil.seperatedValues.
	 */
	private String getSelectStatement(DataRow firstItem) {

		ArrayList<String> selectList = new ArrayList<String>();
		ArrayList<String> whereList = new ArrayList<String>();
		
		for (DataColumn  dataColumn : firstItem.getDataColumns()) {
			if (dataColumn.getUnique() == true) {
				selectList.add(quoteIdentifier(dataColumn.getColumnName()));
				whereList.add(quoteIdentifier(dataColumn.getColumnName())+ "=?");				
			}
		}	
		
		String query = "SELECT "	+  StringUtil.seperatedValues(selectList, ",") +" FROM "
				+ this.tableName + " WHERE "   + StringUtil.seperatedValues(whereList," AND ");
		

		return query;
	}
	
	/**
	 * Splits columns by the unique flag: unique ones go to WHERE, the rest go to SET and to
	 * columns, keeping first-row order within each group.
	 */
	private String getUpdateStatement(DataRow firstItem) {

		ArrayList<String> updateList = new ArrayList<String>();
		ArrayList<String> whereList = new ArrayList<String>();
		columns.clear();
		
		for (DataColumn  dataColumn : firstItem.getDataColumns()) {
			if (dataColumn.getUnique() == true) {
				whereList.add(quoteIdentifier(dataColumn.getColumnName())+ "=?");				
			}else {
				columns.add(dataColumn.getColumnName().toUpperCase());
				updateList.add(quoteIdentifier(dataColumn.getColumnName())+ "=?");				
			}
		}		

		
		String query = "UPDATE "	+  this.tableName +" SET "+ StringUtil.seperatedValues(updateList,",") +" WHERE " 
				+ StringUtil.seperatedValues(whereList," AND ");
		

		return query;
	}	

	/**
	 * Trims, upper-cases and doubles any embedded double quote before wrapping the name in quotes;
	 * for example ab"c becomes "AB""C".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.trim().toUpperCase().replace("\"", "\"\"") + "\"";
	}
	
	

}
