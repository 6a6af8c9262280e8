/*
 * Publishes one message through SNSService and checks that the topic ARN and body, joined by a
 * tab, appear among the recorded publications.
 */
package com.weltarix.lambda.common.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.StandIns;

import org.junit.jupiter.api.Test;

class SNSServiceTest {

	@Test
	void publishedMessageIsRecorded() throws Exception {
		String topic = "arn:aws:sns:us-east-1:000000000000:order-events";
		SNSService.getInstance().sendSNSMessage(topic, "{\"order\":17}");
		assertTrue(StandIns.published().contains(topic + "\t{\"order\":17}"));
	}
}
