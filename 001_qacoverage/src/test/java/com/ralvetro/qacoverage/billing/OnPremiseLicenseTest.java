/*
 * Exercises the on-premise licence endpoints against a local licence server started before any
 * test runs. Activation and upgrade are each tried on-line, where the remote side refuses, and
 * off-line, where a zip built in memory carries an entry whose content is no valid key.
 * Configuration is tried after the super admin already exists, and a vendor token is requested
 * first with no stored vendor credentials and then with some. Each test asserts the HTTP status
 * and the statusMessage or licenseStatus sent back.
 */
package com.ralvetro.qacoverage.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.ralvetro.qacoverage.OnPremiseTestBase;
import com.ralvetro.qacoverage.TestServers;
import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.user.repository.OnlineOnpremiseUserRepository;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.user.OnlineOnpremiseUserService;

/**
 * D7, D8, D9 and B6: activate, configure and upgrade the licence and fetch a vendor token, against the refusing licence server stand-in.
 */
class OnPremiseLicenseTest extends OnPremiseTestBase {

	@Autowired
	private ApplicationContext context;

	@BeforeAll
	static void licenceServer() throws Exception {
		// BeforeAll needs a static method here, so the server starts once per class and is up
		// before the first on-line call of any test.
		TestServers.startStub("license_server", 8093);
	}

	/**
	 * Uploads a zip holding one entry that is no licence key.
	 */
	private ResponseEntity<Map> upload(String url, String token, String fileName, String entry) throws IOException {
		// The whole zip is kept in memory; closing the zip stream at the end of the try block
		// writes its central directory, so toByteArray must be read only after the block.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write("not a licence key".getBytes());
		}
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// ByteArrayResource has no filename of its own, so this override is what gives the form
		// part a name; the tests vary that name between key.zip and key.txt to reach the extension
		// check.
		body.add("file", new ByteArrayResource(bytes.toByteArray()) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		// A null token sends the request without authentication, as off-line activation is called,
		// and lets the upgrade test show that an anonymous upload gets 401.
		if (token != null) {
			headers.setBearerAuth(token);
		}
		return rest.exchange(url, HttpMethod.POST, new HttpEntity<>(body, headers), Map.class);
	}

	private ResponseEntity<Map> activateOnLine(String username, String machineId) {
		// The password is fixed, so only the username and machine id vary between calls to reach
		// the different refusal messages.
		return rest.postForEntity("/api/on-premise/license/activate/on-line",
				Map.of("username", username, "password", "Vendor#2026", "machineId", machineId), Map.class);
	}

	@Test
	void activationIsRefusedOnLineAndAnInvalidKeyOffLine() throws Exception {
		// The installation's own machine id, so that in the first call only the credentials are
		// wrong.
		String machineId = context.getBean(ApplicationLicenseConfiguration.class).getMachineId();
		ResponseEntity<Map> online = activateOnLine("buyer@example.com", machineId);
		assertEquals(400, online.getStatusCodeValue());
		assertEquals("WRONG_CREDENTIALS", online.getBody().get("statusMessage"));
		// A username without an @ and a machine id of "123" each fail their format check before
		// any credentials are tried.
		assertEquals("INVALID_USERNAME", activateOnLine("buyer", machineId).getBody().get("statusMessage"));
		assertEquals("INVALID_MACHINE_ID_FORMAT", activateOnLine("buyer@example.com", "123").getBody().get("statusMessage"));

		ResponseEntity<Map> offline = upload("/api/on-premise/license/activate/off-line", null, "key.zip", "key");
		assertEquals(400, offline.getStatusCodeValue());
		assertEquals("0000", offline.getBody().get("licenseStatus"));
		// The key file unpacked from the refused zip must not be left in the license folder under
		// target/classes.
		assertFalse(Files.exists(Path.of("target/classes/license/key")), "the refused key is removed");
		// The same zip with its entry named other instead of key is refused as WRONG_KEY_FILE, and
		// a .txt name as WRONG_FILE_EXTENSION, so the entry name and the file name are checked
		// separately.
		assertEquals("WRONG_KEY_FILE", upload("/api/on-premise/license/activate/off-line", null, "key.zip", "other").getBody().get("statusMessage"));
		assertEquals("WRONG_FILE_EXTENSION", upload("/api/on-premise/license/activate/off-line", null, "key.txt", "key").getBody().get("statusMessage"));
	}

	@Test
	void configurationIsRefusedOnceTheSuperAdminExists() {
		// Copied into a HashMap because Map.of is immutable and the second half of the test
		// removes smtpPort.
		Map<String, String> config = new HashMap<>(Map.of("smtpHostUrl", "mail.example.com", "smtpPort", "25", "smtpUsername", "mailer",
				"smtpPassword", "Mailer#2026", "smtpFromEmail", "noreply@example.com", "smtpFrom", "QA", "smtpEncryption", "TLS",
				"username", "owner@example.com", "password", "Owner#2026pass"));
		ResponseEntity<Map> done = rest.postForEntity("/api/on-premise/license/configure", config, Map.class);
		assertEquals(401, done.getStatusCodeValue());
		assertEquals("CONFIGURATION_ALREADY_DONE", done.getBody().get("statusMessage"));
		// The refused call must leave the stored smtp host as it was, still the test server host.
		assertEquals(TestServers.HOST, context.getBean(SystemParameterService.class).getByNameAndAccountName("smtp_mail_host", "qacoverage").getValue());

		// Without smtpPort the data is rejected as INVALID_DATA; only the message is asserted
		// here, not the status.
		config.remove("smtpPort");
		assertEquals("INVALID_DATA", rest.postForEntity("/api/on-premise/license/configure", config, Map.class).getBody().get("statusMessage"));
	}

	@Test
	void upgradeIsRefusedOnLineAndAnInvalidKeyOffLine() throws Exception {
		String token = adminToken();
		ResponseEntity<Map> online = call(HttpMethod.POST, "/api/on-premise-upgrade/on-line", token, Map.of("onlineUserAccessToken", "vendor-token"),
				Map.class);
		// The vendor's 401 ends the call before any key is looked at (RestTemplate reports it as a retry error).
		assertEquals(400, online.getStatusCodeValue());
		// No licenseStatus key in the answer shows that no key was examined.
		assertFalse(online.getBody().containsKey("licenseStatus"));
		// An empty vendor token is rejected as INVALID_DATA before any remote call.
		assertEquals("INVALID_DATA", call(HttpMethod.POST, "/api/on-premise-upgrade/on-line", token, Map.of("onlineUserAccessToken", ""), Map.class)
				.getBody().get("statusMessage"));

		ResponseEntity<Map> offline = upload("/api/on-premise-upgrade/off-line", token, "key.zip", "key");
		assertEquals(400, offline.getStatusCodeValue());
		assertEquals("0000", offline.getBody().get("licenseStatus"));
		// The same upload without a token is refused with 401.
		assertEquals(401, upload("/api/on-premise-upgrade/off-line", null, "key.zip", "key").getStatusCodeValue());
	}

	@Test
	void vendorTokenNeedsStoredCredentialsAndIsRefused() throws Exception {
		String token = adminToken();
		// The call has no body; with no vendor user stored for the account the answer is 404
		// USER_NOT_FOUND.
		ResponseEntity<Map> none = call(HttpMethod.POST, "/api/user/on-premise/on-line/token", token, null, Map.class);
		assertEquals(404, none.getStatusCodeValue());
		assertEquals("USER_NOT_FOUND", none.getBody().get("statusMessage"));

		Account account = context.getBean(AccountService.class).getByName("qacoverage");
		// Stored credentials let the endpoint get past the lookup and reach the remote call, which
		// then fails with CONNECTION_FAILED.
		context.getBean(OnlineOnpremiseUserService.class).saveUser("buyer@example.com", "Vendor#2026", account);
		try {
			ResponseEntity<Map> refused = call(HttpMethod.POST, "/api/user/on-premise/on-line/token", token, null, Map.class);
			assertEquals(400, refused.getStatusCodeValue());
			assertEquals("CONNECTION_FAILED", refused.getBody().get("statusMessage"));
		} finally {
			// The finally block removes the saved user, found by account id, so the "no stored
			// credentials" case holds again on later runs even if an assertion above fails.
			OnlineOnpremiseUserRepository repository = context.getBean(OnlineOnpremiseUserRepository.class);
			repository.delete(repository.findOneByAccountId(account.getId()));
		}
	}
}
