/*
 * Collects column metadata for one table from result-set rows laid out like JDBC column metadata
 * plus a COLUMN_TEXT column. Entries are keyed by upper-cased, trimmed column name. Callers add
 * rows one at a time with addColumnConfig and can look a column up by name in any case.
 * ColumnConfig carries each column's type, size, description and nullability. The Jackson
 * annotations drop null fields when writing and ignore unknown ones when reading.
 */
package com.weltarix.lambda.common.as400;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableConfig {
	private String tableName;
	private String tableSchema;
	
	public TableConfig(String tableName ) throws SQLException {
		this.tableName=tableName;
	}

	/**
	 * Keys are upper-case and trimmed; a map given to setColumnConfigs must use the same form or
	 * getColumnConfig will not find its entries.
	 */
	private Map<String,ColumnConfig> columnConfigs=new HashMap<>();
	public void addColumnConfig(ResultSet rs) throws SQLException {
		String columnName=rs.getString("COLUMN_NAME").toUpperCase().trim();
		// Overwritten on every row, duplicates included, so the schema of the last row added is
		// kept.
		tableSchema=rs.getString("TABLE_SCHEM");
		// The first row for a name wins: a later row for " cust_no" maps to CUST_NO and is
		// ignored.
		if(!columnConfigs.containsKey(columnName)) {
			// getInt returns 0 for SQL NULL, so a missing size or nullability is stored as 0.
			ColumnConfig colConfig=new ColumnConfig(columnName,rs.getInt("DATA_TYPE"),rs.getString("TYPE_NAME"),rs.getString("COLUMN_TEXT"),rs.getInt("COLUMN_SIZE"),rs.getInt("NULLABLE"));
			columnConfigs.put(columnName, colConfig);
		}
		
	}
	
	public ColumnConfig getColumnConfig(String columnName) {
		// For example, "cust_no " is looked up as CUST_NO; a null name throws
		// NullPointerException.
		columnName=columnName.toUpperCase().trim();
		return columnConfigs.get(columnName);
	}
	
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ColumnConfig{

		private String columnName;
		private Integer columnType;
		private String columnTypeName;
		private String columnDescription;
		private Integer columnSize;
		/**
		 * Holds the JDBC NULLABLE code as read: 0 no nulls, 1 nullable, 2 unknown.
		 */
		private Integer isNullable;
		
		public ColumnConfig(String columnName,
			Integer columnType,
			String columnTypeName,
			String columnDescription,
			Integer columnSize,
			Integer isNullable) {
			super();
			this.columnName = columnName;
			this.columnType = columnType;
			this.columnTypeName = columnTypeName;
			this.columnDescription = columnDescription;
			this.columnSize = columnSize;
			this.isNullable = isNullable;
		}
		
		public String getColumnName() {
			return columnName;
		}
		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}
		public Integer getColumnType() {
			return columnType;
		}
		public void setColumnType(Integer columnType) {
			this.columnType = columnType;
		}
		public String getColumnTypeName() {
			return columnTypeName;
		}
		public void setColumnTypeName(String columnTypeName) {
			this.columnTypeName = columnTypeName;
		}
		public String getColumnDescription() {
			return columnDescription;
		}
		public void setColumnDescription(String columnDescription) {
			this.columnDescription = columnDescription;
		}
		public Integer getColumnSize() {
			return columnSize;
		}
		public void setColumnSize(Integer columnSize) {
			this.columnSize = columnSize;
		}
		public Integer getIsNullable() {
			return isNullable;
		}
		public void setIsNullable(Integer isNullable) {
			this.isNullable = isNullable;
		}
		
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableSchema() {
		return tableSchema;
	}

	public void setTableSchema(String tableSchema) {
		this.tableSchema = tableSchema;
	}

	/**
	 * Returns the live map, so changes made by the caller alter this config.
	 */
	public Map<String,ColumnConfig> getColumnConfigs() {
		return columnConfigs;
	}

	public void setColumnConfigs(Map<String,ColumnConfig> columnConfigs) {
		this.columnConfigs = columnConfigs;
	}
}
