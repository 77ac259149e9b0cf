/*
 * Gives every integration test class the same setup. A static initializer starts the shared
 * outside servers before any Spring context exists. Subclasses then call testServers from their
 * @DynamicPropertySource to point the program at those servers, and register licence as a bean so
 * the licence flags are set when the licence bean is made. Tests sign in through adminToken or
 * login, then pass the token to call.
 */
package com.ralvetro.qacoverage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;

import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;

/**
 * What the SaaS and on-premise test bases share: the test servers, the settings that point the
 * program at them, the licence state set on the program's own ApplicationLicenseConfiguration bean
 * before the start-up seeding runs (no key ships), a REST client and the administrator's sign-in.
 */
public abstract class ApplicationTestBase {

	/**
	 * Account the tests sign in with; adminToken pairs it with ADMIN_PASSWORD under the account
	 * name qacoverage.
	 */
	public static final String ADMIN = "admin@qacoverage.local";
	public static final String ADMIN_PASSWORD = "Admin#2026pass";

	static {
		// Runs when the class is first loaded, which happens before Spring reads any
		// @DynamicPropertySource, so the servers are up before the context starts. A failure is
		// rethrown unchecked, so the class fails to initialize and none of its tests run.
		try {
			TestServers.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	protected TestRestTemplate rest;

	/**
	 * Points the program at the given database and at the servers of {@link TestServers#HOST}.
	 */
	static void testServers(DynamicPropertyRegistry registry, String database) {
		registry.add("spring.datasource.url", () -> "jdbc:mysql://127.0.0.1:3306/" + database
				+ "?allowMultiQueries=true&useSSL=false&allowPublicKeyRetrieval=true");
		Properties settings = new Properties();
		// Needs application.properties on the test classpath; an IOException while reading it is
		// rethrown unchecked.
		try (InputStream in = ApplicationTestBase.class.getResourceAsStream("/application.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		settings.stringPropertyNames().stream().filter(key -> !key.startsWith("spring.") && settings.getProperty(key).contains("127.0.0.1"))
				.forEach(key -> registry.add(key, () -> settings.getProperty(key).replace("127.0.0.1", TestServers.HOST)));
	}

	/**
	 * Sets a valid licence of the given type on the program's licence bean as soon as it is made.
	 */
	static BeanPostProcessor licence(String licenseType) {
		// Spring calls this for every bean after its init callbacks. Only the licence bean is
		// changed, and each bean object is returned unchanged.
		return new BeanPostProcessor() {
			@Override
			public Object postProcessAfterInitialization(Object bean, String beanName) {
				if (bean instanceof ApplicationLicenseConfiguration) {
					((ApplicationLicenseConfiguration) bean).setLicenseType(licenseType);
					((ApplicationLicenseConfiguration) bean).setValid(true);
				}
				return bean;
			}
		};
	}

	/**
	 * Signs in through POST /api/user/login and returns the access token.
	 */
	protected String login(String account, String email, String password) {
		// Uses a raw Map as the response type, so any JSON reply is accepted. A reply without
		// accessToken gives null rather than an error.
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
		// With a null token no Authorization header is sent, which lets tests make anonymous calls
		// through the same path.
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.setBearerAuth(token);
		}
		return rest.exchange(url, method, new HttpEntity<>(body, headers), type);
	}
}
