package com.ralvetro.qacoverage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;

/**
 * Starts the program against its own test database, in SaaS mode: the licence state is set on the
 * program's own ApplicationLicenseConfiguration bean before the start-up seeding runs (no key
 * ships). Gives the tests a REST client and the seeded administrator's sign-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(SaasTestBase.LicenceState.class)
public abstract class SaasTestBase {

	public static final String ADMIN = "admin@qacoverage.local";
	public static final String ADMIN_PASSWORD = "Admin#2026pass";

	static {
		try {
			TestServers.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	protected TestRestTemplate rest;

	/**
	 * Points the program at the test database and at the servers of {@link TestServers#HOST}.
	 */
	@DynamicPropertySource
	static void testServers(DynamicPropertyRegistry registry) {
		registry.add("spring.datasource.url", () -> "jdbc:mysql://127.0.0.1:3306/" + TestServers.DATABASE
				+ "?allowMultiQueries=true&useSSL=false&allowPublicKeyRetrieval=true");
		Properties settings = new Properties();
		try (InputStream in = SaasTestBase.class.getResourceAsStream("/application.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		settings.stringPropertyNames().stream().filter(key -> !key.startsWith("spring.") && settings.getProperty(key).contains("127.0.0.1"))
				.forEach(key -> registry.add(key, () -> settings.getProperty(key).replace("127.0.0.1", TestServers.HOST)));
	}

	@TestConfiguration
	static class LicenceState {
		@Bean
		static BeanPostProcessor saasLicence() {
			return new BeanPostProcessor() {
				@Override
				public Object postProcessAfterInitialization(Object bean, String beanName) {
					if (bean instanceof ApplicationLicenseConfiguration) {
						((ApplicationLicenseConfiguration) bean).setLicenseType("SAAS");
						((ApplicationLicenseConfiguration) bean).setValid(true);
					}
					return bean;
				}
			};
		}
	}

	/**
	 * Signs in through POST /api/user/login and returns the access token.
	 */
	protected String login(String account, String email, String password) {
		ResponseEntity<Map> response = rest.postForEntity("/api/user/login",
				Map.of("accountName", account, "username", email, "password", password), Map.class);
		return (String) response.getBody().get("accessToken");
	}

	protected String adminToken() {
		return login("qacoverage", ADMIN, ADMIN_PASSWORD);
	}

	/**
	 * Calls the API with a bearer token.
	 */
	protected <T> ResponseEntity<T> call(HttpMethod method, String url, String token, Object body, Class<T> type) {
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.setBearerAuth(token);
		}
		return rest.exchange(url, method, new HttpEntity<>(body, headers), type);
	}
}
