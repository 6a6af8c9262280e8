/*
 * Checks that a ServiceEndpoint written with writeTo to a CBOR stream reads back through readFrom
 * as an equal value with the same hash code and role, and that a CBOR null written after it reads
 * back as a null endpoint. A second endpoint, with null hostname, address and zone and a zero
 * port, goes through the same round trip on its own.
 */
package com.amazon.dax.bits.disco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.CborOutputStream;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ServiceEndpointTest {

	@Test
	void cborRoundTripAndNull() throws Exception {
		ServiceEndpoint ep = ServiceEndpoint.from(-42L, "node-1.cluster", new byte[] { 10, 0, 0, 7 }, 8111,
				ServiceEndpoint.Role.LEADER, "us-east-1a", 99L);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CborOutputStream out = new CborOutputStream(bytes);
		ep.writeTo(out);
		// The null after the endpoint lets the second readFrom call check that a CBOR null reads
		// as null and not as an endpoint.
		out.writeNull();
		// Flushing first makes sure any bytes the CBOR stream holds back reach the byte array
		// before toByteArray copies it.
		out.flush();

		CborInputStream in = new CborInputStream(bytes.toByteArray());
		ServiceEndpoint read = ServiceEndpoint.readFrom(in);
		assertEquals(ep, read);
		assertEquals(ep.hashCode(), read.hashCode());
		assertEquals(ServiceEndpoint.Role.LEADER, read.role());
		assertNull(ServiceEndpoint.readFrom(in));

		ServiceEndpoint sparse = ServiceEndpoint.from(1L, null, null, 0, ServiceEndpoint.Role.REPLICA, null, 0L);
		ByteArrayOutputStream sparseBytes = new ByteArrayOutputStream();
		CborOutputStream sparseOut = new CborOutputStream(sparseBytes);
		sparse.writeTo(sparseOut);
		sparseOut.flush();
		assertEquals(sparse, ServiceEndpoint.readFrom(new CborInputStream(sparseBytes.toByteArray())));
	}
}
