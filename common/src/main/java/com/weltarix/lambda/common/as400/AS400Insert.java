/*
 * Batch-inserts a list of maps into one AS400 table in a single transaction. getInsertStatement
 * takes column names from the first map's key order, builds a quoted-column INSERT with one
 * placeholder per column, and stores the upper-cased names in columns. insertRequestData then
 * binds each map in key order, checks each key against columns, and commits the batch, or rolls
 * back and throws InternalServiceException.
 */
package com.weltarix.lambda.common.as400;

import com.weltarix.lambda.common.connection.AS400Connection;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.logging.Performance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AS400Insert {

	private static final Logger logger = LogManager.getLogger(AS400Insert.class);

	private static final ConnectionFactory connFactory = ConnectionFactory.getInstance();

	private String tableName;
	/**
	 * Expected column order taken from the first map, reset on every insert call.
	 */
	private List<String> columns = new ArrayList<String>();	
	
	public AS400Insert(String tableName) {
		this.tableName = tableName;

	}

	

	/**
	 * Every map must have the same keys in the same order as the first, compared ignoring case,
	 * because LinkedHashMap iterates in insertion order. Otherwise the batch is rolled back.
	 */
	public int[] insertRequestData(List<LinkedHashMap<String, Object>> itemList) throws InternalServiceException {

		Performance p1 = new Performance("Insert Request Data Raw....", logger);
		p1.start();
		// An empty list returns null.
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
				// Auto-commit is off so all rows commit together.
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
	 * Example: order_id becomes "ORDER_ID", and inner double quotes are doubled.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.trim().toUpperCase().replace("\"", "\"\"") + "\"";
	}
}
