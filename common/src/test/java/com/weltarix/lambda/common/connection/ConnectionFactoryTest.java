/*
 * With DAX not in use, the factory's DAX client is the very same object as its DynamoDB client. A
 * data access object subclass gets that same client through getDaxConnection. After
 * renewConnections both calls return one new client, and listTables shows it still reaches the
 * database.
 */
package com.weltarix.lambda.common.connection;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.weltarix.lambda.common.dao.DataAccessObject;

import org.junit.jupiter.api.Test;

class ConnectionFactoryTest {

	/**
	 * Exposes the inherited getDaxConnection so its result can be compared with the factory's
	 * clients.
	 */
	static class Dao extends DataAccessObject {
		AmazonDynamoDB dax() throws Exception {
			return getDaxConnection();
		}
	}

	@Test
	void withoutDaxTheDaxConnectionIsDynamoDBAndRenewRebuildsIt() throws Exception {
		ConnectionFactory factory = ConnectionFactory.getInstance();
		AmazonDynamoDB dynamo = factory.getDynamoDBConnection();
		assertSame(dynamo, factory.getDaxConnection());
		assertSame(dynamo, new Dao().dax());

		factory.renewConnections();
		AmazonDynamoDB renewed = factory.getDynamoDBConnection();
		assertNotSame(dynamo, renewed);
		assertSame(renewed, factory.getDaxConnection());
		renewed.listTables();
	}
}
