/*
 * Checks the status endpoint's fixed body without a token. It then checks that the version
 * endpoint refuses an anonymous call and answers one made with the administrator's token.
 */
package com.ralvetro.qacoverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * A1: liveness and version.
 */
class ServerStatusTest extends SaasTestBase {

	@Test
	void serverAnswersStatusAndVersion() {
		assertEquals(Map.of("status", "ON"), rest.getForObject("/api/server/status", Map.class));
		// getForEntity sends no Authorization header, so a 401 shows that the version endpoint
		// needs a sign-in.
		assertEquals(401, rest.getForEntity("/api/info/version", String.class).getStatusCodeValue());
		assertEquals("1.0.0", call(HttpMethod.GET, "/api/info/version", adminToken(), null, String.class).getBody());
	}
}
