/*
 * Exercises AS400Service against the MariaDB database QGPL: ORDERS is recreated once, emptied
 * before each test, and read back through the tests' own connection. The tests cover saving rows
 * under one shared transaction id with audit columns, cutting or refusing over-long text, staging
 * a transaction and processing it later, failed batches leaving nothing behind, and the insert,
 * update and upsert calls on maps and DataRows.
 */
package com.weltarix.lambda.common.as400;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.as400.DataRow.DataColumn;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.service.AS400Service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AS400ServiceTest {

	private final AS400Service service = AS400Service.getInstance();

	/**
	 * The DB secret is written first so the service can connect; CREATE OR REPLACE drops any
	 * earlier table, so each run starts from the columns listed here.
	 */
	@BeforeAll
	static void table() throws Exception {
		StandIns.putDbSecret();
		StandIns.sql("QGPL", "CREATE OR REPLACE TABLE ORDERS (ORDNO CHAR(8) NOT NULL PRIMARY KEY, CUSTNAME CHAR(10), QTY DECIMAL(7,0),"
				+ " TRNID DECIMAL(15,0), TRNTYP CHAR(10), SRCPGM CHAR(10), AUDDAT DECIMAL(7,0), AUDTIM DECIMAL(6,0))");
	}

	@BeforeEach
	void empty() throws Exception {
		StandIns.sql("QGPL", "DELETE FROM ORDERS");
	}

	/**
	 * Keys are lower-case while the table's columns are upper-case, and the LinkedHashMap keeps
	 * them in insertion order.
	 */
	private static LinkedHashMap<String, Object> order(String ordno, String customer, int qty) {
		LinkedHashMap<String, Object> row = new LinkedHashMap<>();
		row.put("ordno", ordno);
		row.put("custname", customer);
		row.put("qty", qty);
		return row;
	}

	/**
	 * Returns each row as a list of its column values in the order the select names them.
	 */
	private static List<List<Object>> rows(String sql) throws Exception {
		List<List<Object>> rows = new ArrayList<>();
		try (Connection conn = StandIns.mariadb("QGPL"); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	void saveCreatesInsertsAndProcessesATransaction() throws Exception {
		List<LinkedHashMap<String, Object>> items = new ArrayList<>(List.of(order("A1", "Smith", 2), order("A2", "Jones", 5)));
		assertTrue(service.saveDatatoAs400(items, "ORDER", "ORDERS", "TRNID", "SRCPGM", null, "AUDDAT", "AUDTIM"));

		// Both rows must carry the same non-null TRNID, the SRCPGM column AWS_LAMBDA and filled
		// audit columns, and the TRANSACTIONS entry for that id must be marked processed.
		List<List<Object>> saved = rows("SELECT ORDNO, TRNID, SRCPGM, AUDDAT, AUDTIM FROM ORDERS ORDER BY ORDNO");
		assertEquals(2, saved.size());
		Object trnid = saved.get(0).get(1);
		assertNotNull(trnid);
		assertEquals(trnid, saved.get(1).get(1));
		assertEquals("AWS_LAMBDA", saved.get(0).get(2));
		assertNotNull(saved.get(0).get(3));
		assertNotNull(saved.get(0).get(4));
		assertEquals(1, rows("SELECT 1 FROM TRANSACTIONS WHERE TRNID = " + trnid + " AND PROCESSED IS NOT NULL").size());
	}

	@Test
	void longCharValuesAreCutOrRefused() throws Exception {
		List<LinkedHashMap<String, Object>> items = new ArrayList<>(List.of(order("B1", "Bartholomew-Long", 1)));
		// With the TRNTYP column named, program IMPORT and both trailing flags true, the
		// 16-character name is cut to CUSTNAME's 10 characters, giving "Bartholome".
		assertTrue(service.saveDatatoAs400(items, "ORDER", "ORDERS", "TRNTYP", "TRNID", "SRCPGM", "IMPORT", "AUDDAT",
				"AUDTIM", true, true));
		assertEquals(List.of(List.of("Bartholome", "ORDER", "IMPORT")), rows("SELECT CUSTNAME, TRNTYP, SRCPGM FROM ORDERS"));

		// The eight-argument form refuses the same long name with InvalidRequestWarning, and the
		// table still holds only the earlier row.
		List<LinkedHashMap<String, Object>> tooLong = new ArrayList<>(List.of(order("B2", "Bartholomew-Long", 1)));
		assertThrows(InvalidRequestWarning.class,
				() -> service.saveDatatoAs400(tooLong, "ORDER", "ORDERS", "TRNID", "SRCPGM", null, "AUDDAT", "AUDTIM"));
		assertEquals(1, rows("SELECT 1 FROM ORDERS").size());
	}

	@Test
	void stagedRowsShareOneTransaction() throws Exception {
		// Staging alone writes the row and a TRANSACTIONS entry that is still unprocessed, and
		// returns its id.
		Long id = service.stageTransaction(new ArrayList<>(List.of(order("C1", "Early", 1))), "ORDER", "ORDERS", null,
				"TRNID", "SRCPGM", null, "AUDDAT", "AUDTIM", false);
		assertEquals(1, rows("SELECT 1 FROM TRANSACTIONS WHERE TRNID = " + id + " AND PROCESSED IS NULL").size());
		// Reusing the id adds C2 under the same transaction and processes it, so both rows share
		// the id and the entry is now processed.
		assertEquals(id, service.stageTransactionAndProcess(id, new ArrayList<>(List.of(order("C2", "Late", 2))), "ORDER",
				"ORDERS", null, "TRNID", "SRCPGM", null, "AUDDAT", "AUDTIM", true, false));
		assertEquals(2, rows("SELECT 1 FROM ORDERS WHERE TRNID = " + id).size());
		assertEquals(1, rows("SELECT 1 FROM TRANSACTIONS WHERE TRNID = " + id + " AND PROCESSED IS NOT NULL").size());
		// PRCTRN refuses a transaction that was processed already
		assertThrows(InternalServiceException.class, () -> service.stageTransactionAndProcess(id,
				new ArrayList<>(List.of(order("C3", "Later", 3))), "ORDER", "ORDERS", null, "TRNID", "SRCPGM", null, "AUDDAT",
				"AUDTIM", true, false));
	}

	@Test
	void aFailedBatchLeavesNoRowsForTheNextCommit() throws Exception {
		// the second row repeats the key, so each batch fails after its first row
		assertThrows(InternalServiceException.class, () -> service.insertDatatoAs400(
				new ArrayList<>(List.of(order("E1", "Plain", 1), order("E1", "Plain", 1))), "ORDERS", false));
		assertThrows(InternalServiceException.class, () -> service.insertRequestData(
				List.of(dataRow("E2", "Row", 1), dataRow("E2", "Row", 1)), "ORDERS", false));
		assertThrows(InternalServiceException.class, () -> service.stageTransaction(
				new ArrayList<>(List.of(order("E3", "Staged", 1), order("E3", "Staged", 1))), "ORDER", "ORDERS", null,
				"TRNID", "SRCPGM", null, "AUDDAT", "AUDTIM", false));

		// Afterwards only E4 is in the table: the first row of each failed batch did not ride
		// along into this commit.
		assertTrue(service.insertDatatoAs400(new ArrayList<>(List.of(order("E4", "Good", 1))), "ORDERS", false));
		assertEquals(List.of(List.of("E4")), rows("SELECT ORDNO FROM ORDERS"));
	}

	@Test
	void plainInsertAndDataRowJobs() throws Exception {
		// A schema-qualified table name is accepted as well as the bare name used elsewhere.
		assertTrue(service.insertDatatoAs400(new ArrayList<>(List.of(order("D1", "Plain", 1))), "QGPL.ORDERS", false));

		assertTrue(service.insertRequestData(List.of(dataRow("D2", "Second", 2)), "ORDERS", false));
		assertTrue(service.updateRequestData(List.of(dataRow("D2", "Renamed", 3)), "ORDERS", false));
		// D1 already exists and is updated while D3 is new and inserted, so ordering by ORDNO
		// gives D1, D2, D3.
		assertTrue(service.upsertDatatoAs400(List.of(dataRow("D1", "Updated", 9), dataRow("D3", "Inserted", 4)), "ORDERS", false));
		assertEquals(List.of(List.of("D1", "Updated"), List.of("D2", "Renamed"), List.of("D3", "Inserted")),
				rows("SELECT ORDNO, CUSTNAME FROM ORDERS ORDER BY ORDNO"));

		// A column the table does not have makes the whole insert fail, with the column's name in
		// the message.
		DataRow unknown = dataRow("D4", "X", 1);
		unknown.getDataColumns().add(new DataColumn("COLOUR", "red", false));
		InvalidRequestWarning refused = assertThrows(InvalidRequestWarning.class,
				() -> service.insertRequestData(List.of(unknown), "ORDERS", false));
		assertEquals("Column: COLOUR does not exist in as400.", refused.getMessage());
	}

	/**
	 * Only ORDNO is flagged unique; the other two columns carry plain data.
	 */
	private static DataRow dataRow(String ordno, String customer, int qty) {
		DataRow row = new DataRow();
		row.getDataColumns().add(new DataColumn("ORDNO", ordno, true));
		row.getDataColumns().add(new DataColumn("CUSTNAME", customer, false));
		row.getDataColumns().add(new DataColumn("QTY", qty, false));
		return row;
	}
}
