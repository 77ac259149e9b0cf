/*
 * Builds the starting state for the billing and licence tests: accounts saved through
 * AccountService, unique names, Stripe event bodies with their Stripe-Signature header, and
 * runnable jars compiled from single source files. The methods are static and independent. Tests
 * chain them by passing a paymentIntent string into signedEvent as the event's data object.
 */
package com.ralvetro.qacoverage.billing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.language.LanguageService;

/**
 * What the billing and licence tests start from, made through the program's own services, and the
 * Stripe webhook events they post.
 */
final class Fixtures {

	private Fixtures() {
	}

	static String unique(String prefix) {
		// The first eight characters of a random UUID are hex digits, so every name gets an
		// eight-character random suffix after the prefix.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * An activated account with 5 seats and a 20 % annual discount, ending in daysLeft days.
	 */
	static Account account(ApplicationContext context, String licenseType, String periodicity, double monthly, double annual,
			double perpetual, int daysLeft, AccountPackage accountPackage) {
		Calendar end = Calendar.getInstance();
		// daysLeft may be negative, which puts the end date in the past, as the expired account in
		// AccountSettingsTest uses.
		end.add(Calendar.DATE, daysLeft);
		// Without a package, the package name is "Starter" and the package is null; the locale is
		// "en-ca", and the language comes from LanguageService by code "EN".
		return context.getBean(AccountService.class).save(new Account(unique("bill"), "UTC", "en-ca", new java.util.Date(),
				end.getTime(), 10, 5, 100, 5, 30, 100, context.getBean(LanguageService.class).getByCode("EN"), annual, perpetual,
				monthly, 20.0, accountPackage != null ? accountPackage.getName() : "Starter", periodicity, accountPackage,
				licenseType, true));
	}

	/**
	 * A Stripe event as stripe-java 20.136.0 reads it, posted with the signature Stripe would put on it
	 * (webhook secret whsec_local).
	 */
	static HttpEntity<String> signedEvent(String type, String dataObject, String secret) throws Exception {
		// Stripe timestamps are in seconds, and the same value goes into the payload and the
		// header so that they match.
		long now = System.currentTimeMillis() / 1000;
		String payload = "{\"id\":\"" + unique("evt_") + "\",\"object\":\"event\",\"api_version\":\"2020-08-27\",\"created\":" + now
				+ ",\"type\":\"" + type + "\",\"data\":{\"object\":" + dataObject + "}}";
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The signature is HMAC-SHA256 over the timestamp, a dot and the exact payload, in
		// lowercase hex, keyed with the secret's UTF-8 bytes; any change to the payload after this
		// breaks it.
		headers.set("Stripe-Signature",
				"t=" + now + ",v1=" + HexFormat.of().formatHex(mac.doFinal((now + "." + payload).getBytes(StandardCharsets.UTF_8))));
		return new HttpEntity<>(payload, headers);
	}

	/**
	 * A payment intent of the given customer and card for amountCents, with optional metadata JSON.
	 */
	static String paymentIntent(String customer, String paymentMethod, long amountCents, String metadata) {
		// metadata is spliced in as raw JSON, so it must be an object literal such as "{}"; status
		// is always succeeded, even when the event type says the payment failed.
		return "{\"id\":\"" + unique("pi_") + "\",\"object\":\"payment_intent\",\"amount\":" + amountCents + ",\"amount_received\":"
				+ amountCents + ",\"currency\":\"usd\",\"customer\":\"" + customer + "\",\"payment_method\":\"" + paymentMethod
				+ "\",\"status\":\"succeeded\",\"created\":" + System.currentTimeMillis() / 1000 + ",\"metadata\":" + metadata + "}";
	}

	/**
	 * Compiles a one-class stand-in of stubs/ (e.g. ../stubs/updater/Updater.java) into a runnable jar.
	 */
	static void buildJar(String source, Path jar) throws IOException {
		Path classes = Files.createTempDirectory("stub-classes");
		// run returns the compiler's exit code, 0 on success.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source) != 0) {
			throw new IllegalStateException("javac failed for " + source);
		}
		// The main class is named after the file, e.g. Updater from Updater.java, and is looked up
		// at the root of the output folder, so the source must declare no package.
		String main = Path.of(source).getFileName().toString().replace(".java", "");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main);
		Files.createDirectories(jar.toAbsolutePath().getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry(main + ".class"));
			Files.copy(classes.resolve(main + ".class"), out);
		}
	}
}
