/*
 * Exercises DaxDataAccessObject against local tables. It covers upserts built from name and value
 * placeholder maps, a version attribute that counts writes from 1, tables with and without a sort
 * key, attribute removal, deletes, batched reads of many keys, full scans and bulk deletes through
 * DynamoDbService. The tables are created once before all tests and shared, so each test uses its
 * own keys or tables to stay independent.
 */
package com.weltarix.lambda.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.utils.NameMap;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.weltarix.lambda.common.Tables;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.service.DynamoDbService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DaxDataAccessObjectTest {

	/** A data access object as a user writes one. */
	static class StoreDao extends DaxDataAccessObject {
		/**
		 * Hash-key-only form. Two name placeholders stand for name and city, and two value
		 * placeholders carry their values, so the maps have equal sizes.
		 */
		String save(String id, String name, String city) throws InternalServiceException {
			return upsertItem("Stores", "id", id, new NameMap().with("#n", "name").with("#c", "city"),
					new ValueMap().withString(":n", name).withString(":c", city));
		}

		/**
		 * Sort-key form: customer is the hash key and orderId the sort key, each followed by its
		 * value.
		 */
		String saveOrder(String customer, String order, String state) throws InternalServiceException {
			return upsertItem("Orders", "customer", customer, "orderId", order, new NameMap().with("#s", "state"),
					new ValueMap().withString(":s", state));
		}
	}

	private final StoreDao dao = new StoreDao();

	@BeforeAll
	static void tables() throws Exception {
		// A null sort key name makes a table keyed by the hash key alone.
		Tables.create("Stores", "id", null);
		Tables.create("Orders", "customer", "orderId");
		Tables.create("Bulk", "id", null);
	}

	@Test
	void upsertCountsVersionsAndDeleteRemoves() throws Exception {
		dao.save("s1", "Main St", "Dallas");
		Item first = dao.getItem("Stores", "id", "s1");
		assertEquals("Main St", first.getString("name"));
		assertEquals("Dallas", first.getString("city"));
		// The first upsert sets version to 1. For a hash-only table, getVersion takes null for the
		// sort key name and value.
		assertEquals(new BigDecimal(1), dao.getVersion("Stores", "id", "s1", null, null));

		dao.save("s1", "Elm St", "Austin");
		assertEquals(new BigDecimal(2), dao.getVersion("Stores", "id", "s1", null, null));
		assertEquals("Elm St", dao.getItem("Stores", "id", "s1").getString("name"));

		// The long form takes a sort key name and value (null here) and attributes to remove. So
		// city is dropped, name is set, and this third write brings version to 3.
		dao.upsertItem("Stores", "id", "s1", null, null, new NameMap().with("#n", "name"),
				new ValueMap().withString(":n", "Oak St"), new String[] { "city" });
		Item trimmed = dao.getItem("Stores", "id", "s1");
		assertEquals("Oak St", trimmed.getString("name"));
		assertFalse(trimmed.isPresent("city"));
		assertEquals(3, trimmed.getInt("version"));

		dao.deleteItem("Stores", "id", "s1");
		// A deleted key reads back as null rather than throwing.
		assertNull(dao.getItem("Stores", "id", "s1"));
	}

	@Test
	void sortKeyForm() throws Exception {
		dao.saveOrder("c1", "o1", "open");
		dao.saveOrder("c1", "o2", "shipped");
		assertEquals("open", dao.getItem("Orders", "customer", "c1", "orderId", "o1").getString("state"));
		assertEquals(new BigDecimal(1), dao.getVersion("Orders", "customer", "c1", "orderId", "o2"));
		dao.deleteItem("Orders", "customer", "c1", "orderId", "o1");
		assertNull(dao.getItem("Orders", "customer", "c1", "orderId", "o1"));
		// Deleting one order leaves the customer's other order in place.
		assertEquals("shipped", dao.getItem("Orders", "customer", "c1", "orderId", "o2").getString("state"));
	}

	@Test
	void badMapsAreRefused() throws Exception {
		InternalServiceException mismatch = assertThrows(InternalServiceException.class, () -> dao.upsertItem("Stores",
				"id", "s2", new NameMap().with("#n", "name").with("#c", "city"), new ValueMap().withString(":n", "x")));
		assertEquals("NameMap size does not match with ValueMap.", mismatch.getMessage());
		InternalServiceException empty = assertThrows(InternalServiceException.class,
				() -> dao.upsertItem("Stores", "id", "s2", new NameMap(), new ValueMap()));
		assertEquals("Invalid configuration.", empty.getMessage());
		// Neither refused call created the s2 item.
		assertNull(dao.getItem("Stores", "id", "s2"));
	}

	@Test
	void getItemsReadsAllKeysInBatches() throws Exception {
		List<String> ids = new ArrayList<>();
		List<String> customers = new ArrayList<>();
		List<String> orders = new ArrayList<>();
		// DynamoDB's BatchGetItem takes at most 100 keys, so finding all 250 shows the reads were
		// split into batches of 100, 100 and 50.
		for (int i = 0; i < 250; i++) {
			ids.add("b" + i);
			// Written with the raw client, so these items carry no version attribute.
			Tables.client.putItem("Bulk", java.util.Map.of("id", new com.amazonaws.services.dynamodbv2.model.AttributeValue("b" + i)));
			// Customers cycle through seven values by i % 7, about 36 orders each. For example,
			// order9 belongs to bulk2.
			customers.add("bulk" + (i % 7));
			orders.add("order" + i);
			dao.saveOrder("bulk" + (i % 7), "order" + i, "open");
		}
		Set<String> found = new HashSet<>();
		for (Item item : dao.getItems("Bulk", "id", ids)) {
			found.add(item.getString("id"));
		}
		assertEquals(new HashSet<>(ids), found);

		Set<String> foundOrders = new HashSet<>();
		// Keys pair up by position: the customer at index i with the order at index i.
		for (Item item : dao.getItems("Orders", "customer", "orderId", customers, orders)) {
			foundOrders.add(item.getString("orderId"));
		}
		assertEquals(new HashSet<>(orders), foundOrders);

		// 250 customers against 10 orders is refused, since the lists cannot be paired.
		assertThrows(InternalServiceException.class,
				() -> dao.getItems("Orders", "customer", "orderId", customers, orders.subList(0, 10)));
	}

	@Test
	void scansListsAndBulkDelete() throws Exception {
		// Made inside the test because the test empties it at the end.
		Tables.create("Scanned", "id", null);
		DynamoDbService service = DynamoDbService.getInstance();
		// The public fields of each object become the item's attributes: id, title and price.
		service.upsertList(List.of(new Product("p1", "Hammer", 12), new Product("p2", "Saw", 30)), "Scanned");

		assertEquals(Set.of("p1", "p2"), ids(dao.getAllRecords("Scanned")));
		assertEquals(Set.of("p1", "p2"), ids(dao.getAllRecords("Scanned", true)));
		assertEquals(Set.of("p1", "p2"), ids(service.getAllRecordsAllAttributes("Scanned", false)));
		// The projected scan returns only id and title, so price is absent.
		Iterator<Item> projected = service.getAllRecords("Scanned", "id", "title");
		Item one = projected.next();
		assertTrue(one.isPresent("title"));
		assertFalse(one.isPresent("price"));
		assertEquals(12, dao.getItem("Scanned", "id", "p1").getInt("price"));
		// Only checks that loading the DAX cache for the table completes without an exception.
		dao.loadDaxCache("Scanned");

		// Deletes every item by its id key, and the empty scan afterwards confirms it.
		service.deleteAllItems("Scanned", "id");
		assertFalse(dao.getAllRecords("Scanned").hasNext());
	}

	public static class Product {
		public String id;
		public String title;
		public int price;

		Product(String id, String title, int price) {
			this.id = id;
			this.title = title;
			this.price = price;
		}
	}

	/**
	 * Collects the id of every item left in the iterator, consuming it.
	 */
	private static Set<String> ids(Iterator<Item> items) {
		Set<String> ids = new HashSet<>();
		items.forEachRemaining(i -> ids.add(i.getString("id")));
		return ids;
	}
}
