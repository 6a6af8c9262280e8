package com.amazon.dax.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HostPortTest {

	@Test
	void parseSchemesAndDefaultPorts() {
		assertEquals(new HostPort("cluster.local", 8111, "dax"), HostPort.parse("dax://cluster.local"));
		assertEquals(new HostPort("cluster.local", 9111, "daxs"), HostPort.parse("daxs://cluster.local"));
		assertEquals(new HostPort("node1", 8222, "dax"), HostPort.parse("node1:8222"));
		assertNotEquals(HostPort.parse("dax://h:1"), HostPort.parse("daxs://h:1"));
		// url takes the secure flag, host and port, and true gives the daxs scheme.
		assertEquals("daxs://h:9111", HostPort.url(true, "h", 9111));
	}

	@Test
	void badInputIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> HostPort.parse("cluster.local"));
		assertThrows(IllegalArgumentException.class, () -> HostPort.parse("http://cluster.local:80"));
		assertThrows(IllegalArgumentException.class, () -> HostPort.parse("dax://bad_host:8111"));
		assertThrows(IllegalArgumentException.class, () -> HostPort.parse("dax://host name:1"));
	}
}
