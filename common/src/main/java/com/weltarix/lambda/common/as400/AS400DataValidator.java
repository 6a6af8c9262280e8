/*
 * Checks row values against AS400 column metadata before they are written, caching the metadata
 * per table. validateData and validateDataRows strip any schema prefix from the table name and
 * pass each value to validateColumn, writing back only values it replaced. validateColumn fetches
 * the table's config through getTableConfig. That config is loaded from SYSIBM.SQLCOLUMNS on first
 * use and kept in a static map.
 */
package com.weltarix.lambda.common.as400;

import com.weltarix.lambda.common.as400.DataRow.DataColumn;
import com.weltarix.lambda.common.connection.AS400Connection;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.weltarix.lambda.common.logging.Performance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton class
 *
 */
public class AS400DataValidator {
	private static final Logger logger = LogManager.getLogger(AS400DataValidator.class);

	/**
	 * Created lazily by getInstance; the constructor also registers the instance with
	 * HandleCacher.
	 */
	private static AS400DataValidator single_instance = null;

	
    /**
     * Matches by table name only, so same-named tables in different schemas all feed one config.
     */
    private static final String _COLUMN_QUERY = "SELECT TABLE_NAME, TABLE_SCHEM,COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, COLUMN_TEXT, NULLABLE  FROM SYSIBM.SQLCOLUMNS WHERE TABLE_NAME = ?";

	
	/**
	 * Private Constructor
	 */
	private AS400DataValidator() {
		HandleCacher.getInstance().addHandle(this);
	}

	public static AS400DataValidator getInstance() {
		if (single_instance == null) {
			single_instance = new AS400DataValidator();
		}
		return single_instance;
	}

	/**
	 * Keyed by the upper-cased, trimmed table name without schema. It is static, so every caller
	 * shares it, and nothing here ever clears it.
	 */
	private static final Map<String, TableConfig> tableConfigs = new HashMap<>();
	
	public List<LinkedHashMap<String, Object>> validateData(List<LinkedHashMap<String, Object>> itemList, String tableName, Boolean trimOn) throws InvalidRequestWarning, InternalServiceException {
		tableName = tableName.toUpperCase().trim();
		// indexOf returns -1 when there is no dot, so substring(0) keeps the whole name;
		// "lib.orders " becomes ORDERS.
		tableName = tableName.substring(tableName.indexOf(".")+1);
		for(LinkedHashMap<String, Object> row: itemList) {
			for(String columnName: row.keySet()) {
				Object newValue = validateColumn(tableName, columnName, row.get(columnName), trimOn);
				// Identity compare, so only a trimmed substring gets written back. A put on an
				// existing key is not a structural change, so the keySet loop keeps going.
				if(newValue != row.get(columnName)) {
					row.put(columnName, newValue);
				}
			}
		}
		return itemList;
	}
	

	public List<DataRow> validateDataRows(List<DataRow> dataRows, String tableName, Boolean trimOn) throws InvalidRequestWarning, InternalServiceException {

		tableName = tableName.toUpperCase().trim();
		tableName = tableName.substring(tableName.indexOf(".")+1);
		for (DataRow aRow: dataRows) {
			
			for (DataColumn  dataColumn : aRow.getDataColumns()) {
				Object newValue = validateColumn(tableName, dataColumn.getColumnName(), dataColumn.getValue(), trimOn);
				if(newValue != dataColumn.getValue()) {
					dataColumn.setValue(newValue);
				}				
			}
		}		
		
		
		return dataRows;
	}	
	
	
	
	
	
	/**
	 * Only CHAR columns are length-checked; other types and null values pass through unchanged.
	 * With size 5 and value ABCDEFG, trimOn returns ABCDE, otherwise an InvalidRequestWarning is
	 * thrown.
	 */
	public Object validateColumn(String tableName, String columnName, Object columnValue, Boolean trimOn) throws InvalidRequestWarning, InternalServiceException {
		columnName = columnName.toUpperCase().trim();
		TableConfig tc = getTableConfig(tableName);
		TableConfig.ColumnConfig colConfig = tc.getColumnConfig(columnName);
		// A column absent from the metadata is rejected, and so is every column of a table whose
		// metadata query returned no rows.
		if(colConfig == null) {
			throw new InvalidRequestWarning("Column: " + columnName+ " does not exist in as400.");
		}
		if(colConfig.getColumnTypeName().equalsIgnoreCase("CHAR") && columnValue != null) {
			// Length is measured on toString, so non-string values are checked by their text form.
			String valueStr = columnValue.toString();
			if(valueStr.length() > colConfig.getColumnSize().intValue()) {
				if(trimOn) {
					return valueStr.substring(0, colConfig.getColumnSize().intValue());
				}else {
					throw new InvalidRequestWarning("Column: " + columnName+ " value: "+ columnValue+ " is longer than " + colConfig.getColumnSize() + " chars supported by as400.");	
				}
			};
		}
		return columnValue;
	}
	
	public TableConfig getTableConfig(String tableName) throws InternalServiceException {
		String TABLE_NAME = tableName.toUpperCase().trim();
		if(!tableConfigs.containsKey(TABLE_NAME)) {
			loadTableConfig(TABLE_NAME);
		}
		return tableConfigs.get(TABLE_NAME);
	}
	
	public void loadTableConfig(String tableName) throws InternalServiceException {
		if (tableName == null) {
			throw new InternalServiceException("Table name is null");
		}
		Performance p1 = new Performance("AS400 call, lookup columns details", logger);
		p1.start();
		Connection conn = null;
		PreparedStatement stmtStd = null;
		try {
			conn = ConnectionFactory.getInstance().getAS400Connection();
			String query = _COLUMN_QUERY;
			logger.debug("sql query {}", query);

			stmtStd = conn.prepareStatement(query);
			stmtStd.setString(1, tableName);
			ResultSet rsStd = stmtStd.executeQuery();
			// The config entry is created even when the query returns nothing, so an unknown table
			// is cached as an empty config.
			if(!tableConfigs.containsKey(tableName)) {
				tableConfigs.put(tableName, new TableConfig(tableName));
			}
			TableConfig tc = tableConfigs.get(tableName);
			while (rsStd.next()) {
				// Each result row adds one column config read from the current cursor position.
				tc.addColumnConfig(rsStd);
			}

		} catch (Exception e) {
			throw new InternalServiceException(e.getMessage(), e);
		} finally {
			AS400Connection.closeStatement(stmtStd);
		}

		p1.end();
	}
	
		
}
