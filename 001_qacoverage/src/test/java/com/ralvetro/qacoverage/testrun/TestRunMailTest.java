/*
 * Tests mailing a test-run report. Reports are sent as a multipart POST with one file part holding
 * a graph image and one JSON part holding the mail settings. The first test sends a real report
 * and polls the shared SMTP test server for a message with a subject that only this run uses. The
 * second covers the pre-check and graph-data endpoints and then the rejections for a missing
 * recipient, an unknown field, a wrong file extension, a missing required graph and an id that is
 * not a test run. mailData() builds the settings and mail() posts them with the fixture's token.
 */
package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PATCH;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.ralvetro.qacoverage.TestServers;

/**
 * I3: mail a test-run report with its graphs.
 */
class TestRunMailTest extends TestRunTestBase {

	@Test
	void mailsTheReportWithTheExecutionGraph() throws Exception {
		fixture();
		String run = newTestRun(fx.tc1, fx.tc2).get("id");
		// Sets the first case to PASS so that the word appears in the mailed body.
		api(PATCH, "/api/test-run/test-case", Map.of("trTcIds", List.of(runCases(run).get(0).get("id")), "overallStatusId", fx.results.get("PASS")), 200);
		// The fixture suffix keeps the subject unique, so messages left from other tests or
		// earlier runs are not matched.
		String subject = "Run report " + fx.suffix;
		ResponseEntity<Object> sent = mail(run, mailData(subject, "lead@example.com"), "testRunExecutionGraph.png");
		assertEquals("MAIL_SENT", sent.getBody());
		MimeMessage mail = null;
		// Polls every 200 ms, up to 100 times (about 20 seconds), because the message may reach
		// the SMTP server after the response has returned.
		for (int i = 0; i < 100 && mail == null; i++) {
			Thread.sleep(200);
			mail = Arrays.stream(TestServers.smtp.getReceivedMessages()).filter(m -> subject.equals(subject(m))).findFirst().orElse(null);
		}
		assertEquals("lead@example.com", mail.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(mail);
		// The body must list both case keys, the PASS result and a reference to the execution
		// graph.
		assertTrue(body.contains(fx.tc1Key) && body.contains(fx.tc2Key) && body.contains("PASS") && body.contains("testRunExecutionGraph"), body);
	}

	@Test
	void checksRecipientsFieldsAndGraphFiles() {
		fixture();
		String run = newTestRun(fx.tc1).get("id");
		// A run with one case and no links or build reports every flag as false.
		assertEquals(Map.of("hasLinkedTickets", false, "hasLinkedJiraIssues", false, "hasLinkedAzureWorkItems", false, "hasJenkinsBuild", false),
				api(GET, "/api/test-run/mail/check?ids=" + run, null, 200));
		// An unknown graphName below is rejected with INVALID_DATA, while testRunAutomationGraph
		// returns a values list.
		assertEquals(List.of(1, 0), get(api(GET, "/api/test-run/mail/graph-data?ids=" + run + "&graphName=testRunAutomationGraph", null, 200), "values"));
		assertEquals("INVALID_DATA", message(api(GET, "/api/test-run/mail/graph-data?ids=" + run + "&graphName=nope", null, 400)));

		// A null recipient leaves otherRecipients out of the data entirely.
		assertEquals("ONE_RECIPIENT_REQUIRED_AT_LEAST_", message(mail(run, mailData("s", null), "testRunExecutionGraph.png").getBody()));
		Map<String, Object> badField = mailData("s", "a@example.com");
		// TEST_CASE_ID is accepted, but adding PRIORITY makes the field list invalid.
		badField.put("testRunTestCaseFields", List.of("TEST_CASE_ID", "PRIORITY"));
		assertEquals("FIELD_NOT_SUPPORTED", message(mail(run, badField, "testRunExecutionGraph.png").getBody()));
		// Only the file name changes from the valid call, to ".jpg".
		assertEquals("WRONG_FILE_EXTENSION", message(mail(run, mailData("s", "a@example.com"), "testRunExecutionGraph.jpg").getBody()));
		Map<String, Object> automation = mailData("s", "a@example.com");
		automation.put("withTestAutomationGraph", true);
		// Turning on the automation graph requires a file part named testRunAutomationGraph, and
		// only the execution graph is sent here.
		assertEquals("MISSING_FILE_WITH_NAME testRunAutomationGraph", message(mail(run, automation, "testRunExecutionGraph.png").getBody()));
		// Passing a test case id in place of a run id is rejected.
		assertEquals("TOPIC_IS_NOT_TEST_RUN", message(mail(fx.tc1, mailData("s", "a@example.com"), "testRunExecutionGraph.png").getBody()));
	}

	private static Map<String, Object> mailData(String subject, String recipient) {
		// Copies into a HashMap because Map.of is immutable and callers add or override keys
		// afterwards.
		Map<String, Object> data = new HashMap<>(Map.of("subject", subject, "message", "Results", "footer", "QA team",
				"testRunTestCaseFields", List.of("TEST_CASE_ID", "TEST_RESULT_STATUS"), "withTestExecutionGraph", true));
		// Map.of rejects null values, so the recipient is added only when one is given.
		Optional.ofNullable(recipient).ifPresent(r -> data.put("otherRecipients", List.of(r)));
		return data;
	}

	private ResponseEntity<Object> mail(String runs, Map<String, Object> data, String graph) {
		LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		// ByteArrayResource has no file name by default. Overriding getFilename makes the part go
		// out as a file with the name under test, and the server reads the graph kind from that
		// name.
		parts.add("file", new ByteArrayResource(new byte[] { (byte) 0x89, 'P', 'N', 'G' }) {
			@Override
			public String getFilename() {
				return graph;
			}
		});
		// The settings part gets its own JSON content type so that the converter serialises the
		// map as JSON inside the multipart body.
		HttpHeaders json = new HttpHeaders();
		json.setContentType(MediaType.APPLICATION_JSON);
		parts.add("testRunMailData", new HttpEntity<>(data, json));
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(fx.token);
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return rest.exchange("/api/test-run/mail?ids=" + runs, HttpMethod.POST, new HttpEntity<>(parts, headers), Object.class);
	}

	private static String subject(MimeMessage message) {
		// getSubject throws a checked exception that a stream lambda cannot throw. On failure this
		// returns null, which never equals a subject.
		try {
			return message.getSubject();
		} catch (Exception e) {
			return null;
		}
	}
}
