package com.weltarix.stubs;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import java.nio.file.Path;

/**
 * Stand-in process for the local runs: ElasticMQ as SQS on http 127.0.0.1:9324 (socat puts TLS on
 * 9325 in front of it, the address its queue URLs name), the Secrets Manager and SNS stand-in on
 * 127.0.0.1:4583 and the IBM i host servers (port mapper 449, sign-on 8476, file 8473). Runs until
 * killed. Argument: the run folder (stubs/.run).
 */
public class StubServer {

	public static void main(String[] args) throws Exception {
		Path runDir = Path.of(args.length > 0 ? args[0] : "stubs/.run");
		SQSRestServerBuilder.withInterface("127.0.0.1").withPort(9324)
				.withServerAddress(new NodeAddress("https", "127.0.0.1", 9325, "")).start();
		new SecretsSnsServer(runDir.resolve("secrets"), runDir.resolve("sns-published.log"), 4583).start();
		new IbmiHostServers().start();
		System.out.println("stand-ins ready");
		Thread.currentThread().join();
	}
}
