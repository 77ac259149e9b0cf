/*
 * Starts the program in on-premise mode and reads the private alreadySetup flag of
 * DataBaseContentUpdater by reflection to confirm the seeding ran to its end. It then checks that
 * the administrator can sign in and read its info.
 */
package com.ralvetro.qacoverage.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.ralvetro.qacoverage.OnPremiseTestBase;
import com.ralvetro.qacoverage.rest.util.DataBaseContentUpdater;

/**
 * A4, B2 in on-premise mode: the seeding runs to its end and the administrator signs in, where
 * feature names are compared in their machine-bound form.
 */
class OnPremiseSignInTest extends OnPremiseTestBase {

	@Autowired
	DataBaseContentUpdater updater;

	@Test
	void seedingRanAndAdministratorSignsIn() throws Exception {
		// Reading the private field by name means renaming alreadySetup breaks this test.
		Field done = DataBaseContentUpdater.class.getDeclaredField("alreadySetup");
		done.setAccessible(true);
		assertTrue(done.getBoolean(updater));
		Map<?, ?> info = call(HttpMethod.GET, "/api/user/info", adminToken(), null, Map.class).getBody();
		assertEquals(ADMIN, info.get("username"));
		// the seeded account holds the plain feature names, which no on-premise (encoded) name matches
		assertEquals(List.of(), info.get("accessibleFeatures"));
	}
}
