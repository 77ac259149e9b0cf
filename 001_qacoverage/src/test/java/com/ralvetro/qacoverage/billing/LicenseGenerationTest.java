/*
 * Calls the on-premise licence endpoints against an ON_PREMISE account. Before any test, the
 * generator jar is built from its source so that the endpoint has a program to run, and that
 * program refuses. The online path reports the refusal as 400, while the mailed path fails with
 * 500 and leaves no machine id on the account. The second test checks a machine id's format and
 * its match with the account.
 */
package com.ralvetro.qacoverage.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.rest.util.LicenseUtils;
import com.ralvetro.qacoverage.service.account.AccountService;

/**
 * D6: generate a customer's licence key, with the generator stand-in (which refuses).
 */
class LicenseGenerationTest extends SaasTestBase {

	@Autowired
	private ApplicationContext context;

	@BeforeAll
	static void generator() throws Exception {
		// Both paths are relative to the working directory, so the tests expect to run from the
		// module folder.
		Fixtures.buildJar("../stubs/license-generator/LicenseGenerator.java", Path.of("../stubs/license-generator/license-generator.jar"));
	}

	private ResponseEntity<Map> generate(String path, String token, Account account, String machineId) {
		return call(HttpMethod.POST, "/api/on-premise/license/" + path, token, Map.of("accountName", account.getName(), "machineId", machineId),
				Map.class);
	}

	@Test
	void generatorRefusesSoNoKeyIsReturned() throws Exception {
		Account account = Fixtures.account(context, "ON_PREMISE", "YEARLY", 0.0, 500.0, 0.0, 30, null);
		String token = adminToken();
		try {
			ResponseEntity<Map> online = generate("generate/on-line", token, account, LicenseUtils.generateMachineId());
			assertEquals(400, online.getStatusCodeValue());
			assertEquals("LICENSE_GENERATION_ERROR", online.getBody().get("statusMessage"));
			// generateAndSendLicense takes the refusal (no file) on to its FTP upload, which fails on it.
			ResponseEntity<Map> mailed = generate("generate", token, account, LicenseUtils.generateMachineId());
			assertEquals(500, mailed.getStatusCodeValue());
			// The refused generation did not store the machine id that was sent.
			assertNull(context.getBean(AccountService.class).getByName(account.getName()).getLicenseMachineId());
		} finally {
			// A key file named after the account may be left in the working directory, so it is
			// removed even when an assertion fails.
			Files.deleteIfExists(Path.of("key_" + account.getName() + ".xml"));
		}
	}

	@Test
	void machineIdMustBeWellFormedAndMatchTheAccount() {
		Account account = Fixtures.account(context, "ON_PREMISE", "YEARLY", 0.0, 500.0, 0.0, 30, null);
		// A stored machine id makes later requests for this account compare against it.
		account.setLicenseMachineId("123456789012");
		context.getBean(AccountService.class).save(account);
		String token = adminToken();
		assertEquals("INVALID_MACHINE_ID_FORMAT", generate("generate", token, account, "not-a-machine-id").getBody().get("statusMessage"));
		// A well-formed id that differs from the stored one is refused with 401.
		ResponseEntity<Map> mismatch = generate("generate/on-line", token, account, LicenseUtils.generateMachineId());
		assertEquals(401, mismatch.getStatusCodeValue());
		assertEquals("MACHINE_ID_MISMATCH_ACCOUNT", mismatch.getBody().get("statusMessage"));
		// An empty id is reported as invalid data, not as a bad format.
		assertEquals("INVALID_DATA", generate("generate", token, account, "").getBody().get("statusMessage"));
	}
}
