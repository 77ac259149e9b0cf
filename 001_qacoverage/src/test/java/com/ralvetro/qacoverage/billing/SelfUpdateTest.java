/*
 * Checks the self-update endpoints of an on-premise installation. Before the class runs, it places
 * an updater jar and a java executable where the program looks for them relative to its running
 * folder. It then asserts that the updater reports no update and that applying one fails.
 */
package com.ralvetro.qacoverage.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.OnPremiseTestBase;

/**
 * A3: self-update of an on-premise installation, with the updater stand-in.
 */
class SelfUpdateTest extends OnPremiseTestBase {

	/**
	 * The installation layout the program expects around its running folder (target/classes under test):
	 * target/conf/updater.jar and target/jre/bin/java.
	 */
	@BeforeAll
	static void installation() throws Exception {
		// Compiled from a source file outside this module into the path the program expects.
		Fixtures.buildJar("../stubs/updater/Updater.java", Path.of("target/conf/updater.jar"));
		Path java = Path.of("target/jre/bin/java");
		// createSymbolicLink throws if the path already exists, so this check lets later runs
		// reuse the link; it points at the java of the JVM running the tests.
		if (!Files.exists(java)) {
			Files.createDirectories(java.getParent());
			Files.createSymbolicLink(java, Path.of(System.getProperty("java.home"), "bin", "java"));
		}
	}

	@Test
	void updaterReportsNoUpdateAndApplyingNeedsTheSystemService() {
		Map<String, Object> noUpdate = new HashMap<>();
		// A HashMap is used because Map.of rejects null values, and the expected answer has a null
		// version.
		noUpdate.put("version", null);
		noUpdate.put("hasUpdates", false);
		assertEquals(noUpdate, rest.getForObject("/api/server/on-premise/availabile-updates", Map.class));

		// On Linux the update is started as the systemd unit qacoverage_updater.service, absent here.
		ResponseEntity<Map> apply = rest.getForEntity("/api/server/on-premise/apply-updates", Map.class);
		assertEquals(400, apply.getStatusCodeValue());
		assertEquals("UPDATER_FAILED", apply.getBody().get("statusMessage"));
	}
}
