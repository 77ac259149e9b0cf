/*
 * Boots the application against the database named DATABASE_onpremise with an ON_PREMISE licence.
 * The licence flag is set by a static post-processor bean, and the topic categories are written by
 * a listener that runs first among the refresh listeners. Because all subclasses share this
 * configuration, Spring's test context cache can reuse one context across them.
 */
package com.ralvetro.qacoverage;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Tag;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.test.context.DynamicPropertySource;

import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;

/**
 * Starts the program in on-premise mode (a customer's installation), against its own test database.
 * Tagged on-premise: these tests run in a JVM of their own (see the pom).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Tag("on-premise")
@Import(OnPremiseTestBase.LicenceState.class)
public abstract class OnPremiseTestBase extends ApplicationTestBase {

	@DynamicPropertySource
	static void onPremiseServers(DynamicPropertyRegistry registry) {
		// The _onpremise suffix picks the second database that TestServers.start creates, keeping
		// on-premise data apart from the SaaS runs.
		testServers(registry, TestServers.DATABASE + "_onpremise");
	}

	@TestConfiguration
	static class LicenceState {
		/**
		 * Declared static so Spring can create the post-processor without first creating
		 * LicenceState. That way it is in place before ordinary beans, including the licence bean,
		 * are made.
		 */
		@Bean
		static BeanPostProcessor onPremiseLicence() {
			return licence("ON_PREMISE");
		}

		/**
		 * Before the start-up seeding: the topic categories under their names encoded with the
		 * machine id, as the licence activation would have created them.
		 */
		@Bean
		ApplicationListener<ContextRefreshedEvent> encodedCategories(TopicCategoryService topicCategoryService,
				ApplicationLicenseConfiguration licenseConfig) {
			// The highest precedence makes this listener run before other ContextRefreshedEvent
			// listeners, so the categories exist before the start-up seeding reads them.
			return new OrderedListener() {
				@Override
				public void onApplicationEvent(ContextRefreshedEvent event) {
					for (TopicCategories category : TopicCategories.values()) {
						try {
							// The name depends on the licence bean's machine id, so it is computed
							// when the event fires, after all beans are set up.
							String name = LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId());
							// Saving only when the lookup finds nothing means a repeated refresh,
							// or a database that already has the category, adds no duplicate.
							if (topicCategoryService.getTopicCategoryByName(name) == null) {
								topicCategoryService.saveTopicCategory(new TopicCategory(name));
							}
						} catch (GeneralSecurityException | UnsupportedEncodingException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			};
		}
	}

	/**
	 * Joins both interfaces so that one anonymous class can be a refresh listener and carry an
	 * order. The default getOrder gives every implementation the highest precedence.
	 */
	interface OrderedListener extends ApplicationListener<ContextRefreshedEvent>, Ordered {
		@Override
		default int getOrder() {
			return Ordered.HIGHEST_PRECEDENCE;
		}
	}
}
