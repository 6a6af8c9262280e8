/*
 * Writes a DB secret whose password the host refuses, then checks that signing on for the IFS
 * connection fails. The failure is an InternalServiceException wrapping the
 * AS400SecurityException. The secret goes under the name in DBSECRETNAME before the factory is
 * asked for the connection.
 */
package com.weltarix.lambda.common.connection;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.as400.access.AS400SecurityException;
import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InternalServiceException;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in the surefire execution whose DBSECRETNAME names a secret that this test writes. */
@Tag("other-db-secret")
class AS400IFSWrongPasswordTest {

	@Test
	void refusedSignOnIsAnInternalServiceException() throws Exception {
		StandIns.putSecret(System.getenv("DBSECRETNAME"), "{\"ipaddress\":\"127.0.0.1\",\"userId\":\"lambda\",\"password\":\"wrong-pw\"}");
		// The cause check ties the failure to the refused sign-on rather than to some other error.
		InternalServiceException e = assertThrows(InternalServiceException.class, () -> ConnectionFactory.getInstance().getIFSConnection());
		assertInstanceOf(AS400SecurityException.class, e.getCause());
	}
}
