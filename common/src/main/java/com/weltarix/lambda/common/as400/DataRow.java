package com.weltarix.lambda.common.as400;

import java.util.ArrayList;
import java.util.List;

/**
 * One table row as a list of columns; recordExist turns true once a select finds the row by its
 * unique columns.
 */
public class DataRow {

	private List<DataColumn> dataColumns = new ArrayList<DataColumn>();
	/**
	 * A new row counts as not found until setRecordExist is called.
	 */
	private Boolean recordExist = false;

	public List<DataColumn> getDataColumns() {
		return dataColumns;
	}

	public Boolean getRecordExist() {
		return recordExist;
	}

	public void setRecordExist(Boolean recordExist) {
		this.recordExist = recordExist;
	}

	/**
	 * A column name with its value. Only the value can change after construction, so the name and
	 * uniqueness flag stay fixed.
	 */
	public static class DataColumn {
		private String columnName;
		private Object value;
		private Boolean unique;

		public DataColumn(String columnName, Object value, Boolean unique) {
			this.columnName = columnName;
			this.value = value;
			this.unique = unique;
		}

		public String getColumnName() {
			return columnName;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public Boolean getUnique() {
			return unique;
		}
	}
}
