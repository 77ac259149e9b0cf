/*
 * Boots the application against DATABASE with a SAAS licence, set on the licence bean by a static
 * post-processor. It shares the servers, REST client and sign-in helpers of ApplicationTestBase.
 */
package com.ralvetro.qacoverage;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the program in SaaS mode (the vendor's central server), against its own test database.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(SaasTestBase.LicenceState.class)
public abstract class SaasTestBase extends ApplicationTestBase {

	@DynamicPropertySource
	static void saasServers(DynamicPropertyRegistry registry) {
		// Uses the unsuffixed database; the on-premise base adds _onpremise to the same name.
		testServers(registry, TestServers.DATABASE);
	}

	@TestConfiguration
	static class LicenceState {
		/**
		 * Static, so the post-processor exists before the licence bean is created and can set the
		 * flags on it.
		 */
		@Bean
		static BeanPostProcessor saasLicence() {
			return licence("SAAS");
		}
	}
}
