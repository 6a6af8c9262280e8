package com.weltarix.lambda.common;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * What the tests write to and read from the stand-ins that stubs/run.sh starts: the Secrets
 * Manager store and the SNS publish log.
 */
public final class StandIns {

	private StandIns() {
	}

	public static void putSecret(String name, String value) throws IOException {
		Path dir = Path.of(System.getenv("STUB_SECRETS_DIR"));
		Files.createDirectories(dir);
		Files.writeString(dir.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8)), value);
	}

	public static List<String> published() throws IOException {
		Path log = Path.of(System.getenv("STUB_SNS_LOG"));
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}
}
