/*
 * Creates DynamoDB tables for the tests with string keys and a fixed provisioned throughput,
 * leaving an existing table in place and blocking until the table is active.
 */
package com.weltarix.lambda.common;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

/** Creates the DynamoDB tables the tests use, through the tests' own client. */
public final class Tables {

	/**
	 * Built from the default provider chain, so region, endpoint settings and credentials come
	 * from the environment the tests run in.
	 */
	public static final AmazonDynamoDB client = AmazonDynamoDBClientBuilder.defaultClient();

	private Tables() {
	}

	/** A table with a string partition key and, when sortKey is not null, a string sort key. */
	public static void create(String name, String partitionKey, String sortKey) throws InterruptedException {
		CreateTableRequest request = new CreateTableRequest().withTableName(name)
				.withProvisionedThroughput(new ProvisionedThroughput(50L, 50L))
				.withAttributeDefinitions(new AttributeDefinition(partitionKey, ScalarAttributeType.S))
				.withKeySchema(new KeySchemaElement(partitionKey, KeyType.HASH));
		// The with-methods append, so the sort key becomes a second attribute definition and a
		// RANGE element after the HASH one.
		if (sortKey != null) {
			request.withAttributeDefinitions(new AttributeDefinition(sortKey, ScalarAttributeType.S))
					.withKeySchema(new KeySchemaElement(sortKey, KeyType.RANGE));
		}
		// Does nothing if the table already exists; the wait afterwards covers both cases and can
		// throw InterruptedException.
		TableUtils.createTableIfNotExists(client, request);
		TableUtils.waitUntilActive(client, name);
	}
}
