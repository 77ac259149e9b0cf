package com.ralvetro.qacoverage.testrun;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.ralvetro.qacoverage.SaasTestBase;
import com.ralvetro.qacoverage.TestServers;

/**
 * The smallest project the test-run jobs need, built once per JVM through the program's own
 * endpoints: a status, title and status fields on one screen, test case, test run and backlog
 * types, a menu schema, a project with its root folders, two test cases (the first with a
 * two-step script) and a backlog ticket.
 */
@SuppressWarnings("unchecked")
abstract class TestRunTestBase extends SaasTestBase {

	static final String ACCOUNT = "qacoverage";
	static final String JENKINS = "http://" + TestServers.HOST + ":8095";
	private static final AtomicInteger CONNECTIONS = new AtomicInteger();
	static Fixture fx;
	private static boolean built;

	static final class Fixture {
		String suffix, token, adminId, projectId, projectKey, titleField, statusField, statusValue, trType, trFolder, tcFolder;
		String tc1, tc1Key, tc2, tc2Key, ticket;
		Map<String, String> results; // test result status title -> id
	}

	/** Calls the API as the administrator, checks the status and returns the body. */
	<T> T api(HttpMethod method, String url, Object body, int status) {
		ResponseEntity<Object> response = call(method, url, fx != null ? fx.token : adminToken(), body, Object.class);
		assertEquals(status, response.getStatusCodeValue(), () -> url + " -> " + response.getBody());
		return (T) response.getBody();
	}

	static String message(Object body) {
		return (String) ((Map<?, ?>) body).get("statusMessage");
	}

	static <T> T get(Object body, String key) {
		return (T) ((Map<String, Object>) body).get(key);
	}

	synchronized Fixture fixture() {
		if (built) {
			return fx;
		}
		Fixture f = new Fixture();
		f.suffix = String.valueOf(10000 + new Random().nextInt(89999));
		f.token = adminToken();
		fx = f;
		f.adminId = get(api(HttpMethod.GET, "/api/user/info", null, 200), "id");
		List<Map<String, Object>> statuses = api(HttpMethod.GET, "/api/test-result-status/account/" + ACCOUNT + "/all", null, 200);
		f.results = statuses.stream().collect(Collectors.toMap(s -> (String) ((List<Map<String, Object>>) s.get("titles")).get(0).get("title"),
				s -> (String) s.get("id"), (a, b) -> a));
		String s = f.suffix;
		api(HttpMethod.POST, "/api/topic-field-status", Map.of("accountName", ACCOUNT, "avatarKey", "FIELD_STATUS_2", "color", "#123456",
				"titles", List.of(Map.of("title", "Open" + s, "language", "EN"))), 201);
		String fieldStatus = id(api(HttpMethod.GET, "/api/topic-field-status/account/" + ACCOUNT + "/all", null, 200), "Open" + s);
		// One title field per account: reuse it when it exists.
		f.titleField = field("TITLE_FIELD", null);
		if (f.titleField == null) {
			api(HttpMethod.POST, "/api/topic-field", Map.of("accountName", ACCOUNT, "isRequired", true, "topicFieldTypeName", "TITLE_FIELD",
					"titles", List.of(Map.of("title", "Title" + s, "language", "EN"))), 201);
			f.titleField = field("TITLE_FIELD", null);
		}
		api(HttpMethod.POST, "/api/topic-field", Map.of("accountName", ACCOUNT, "isRequired", true, "topicFieldTypeName", "STATUS_LIST",
				"titles", List.of(Map.of("title", "Status" + s, "language", "EN")), "topicFieldListValues", List.of(Map.of("value", fieldStatus))), 201);
		f.statusField = field("STATUS_LIST", "Status" + s);
		List<Map<String, Object>> values = api(HttpMethod.GET, "/api/topic-field/" + f.statusField + "/statuses", null, 200);
		f.statusValue = (String) values.get(0).get("id");
		api(HttpMethod.POST, "/api/topic-screen", Map.of("accountName", ACCOUNT, "name", "TrScreen" + s), 201);
		String screen = search("/api/topic-screen", "TrScreen" + s, "topicScreens");
		Map<String, Object> row = api(HttpMethod.POST, "/api/topic-screen-row/" + screen, Map.of("layoutName", "FULL", "fields", List.of(Map.of("width", 12))), 201);
		String container = (String) ((List<Map<String, Object>>) row.get("fields")).get(0).get("id");
		for (String field : List.of(f.titleField, f.statusField)) {
			api(HttpMethod.POST, "/api/topic-screen-row-field/container/" + container, Map.of("fieldId", field), 201);
		}
		api(HttpMethod.POST, "/api/project-menu-schema", Map.of("accountName", ACCOUNT, "name", "TrMenu" + s, "isDefault", false), 201);
		String menu = search("/api/project-menu-schema", "TrMenu" + s, "projectMenuSchemas");
		List<String> types = new ArrayList<>();
		for (String category : List.of("TEST_CASE", "TEST_RUN", "BACKLOG")) {
			api(HttpMethod.POST, "/api/topic-type", Map.of("accountName", ACCOUNT, "avatarKey", "TOPIC_TYPE_12", "category", category, "name", "Tr" + category + s), 201);
			types.add(search("/api/topic-type", "Tr" + category + s, "topicTypes"));
			api(HttpMethod.POST, "/api/topic-type-screen", Map.of("name", "TrTs" + category + s, "topicScreenId", screen, "topicTypeId", types.get(types.size() - 1)), 201);
			String typeScreen = search("/api/topic-type-screen", "TrTs" + category + s, "topicTypeScreens");
			api(HttpMethod.POST, "/api/project-menu-schema/" + menu + "/topic-type-screen", Map.of("topicTypeScreenId", typeScreen), 201);
		}
		f.trType = types.get(1);
		f.projectKey = "TR" + s;
		api(HttpMethod.POST, "/api/project?withDefaultFolder=true", Map.of("accountName", ACCOUNT, "name", "TrProject" + s, "key", f.projectKey,
				"projectMenuSchemaId", menu), 201);
		f.projectId = get(api(HttpMethod.GET, "/api/project/" + f.projectKey + "/account/" + ACCOUNT, null, 200), "id");
		String tcFolder = f.tcFolder = rootFolder("test_case");
		f.trFolder = rootFolder("test_run");
		Map<String, Object> step = Map.of("description", "open", "expectedResult", "shown");
		nextSecond();
		api(HttpMethod.POST, "/api/topic/test_case/project/" + f.projectId + "/import", Map.of("topics", List.of(Map.of("topicTypeId", types.get(0),
				"folderId", tcFolder, "topicFields", fields("Login"), "testScript", Map.of("scriptType", "STEP_BY_STEP", "scriptSteps", List.of(step, step))))), 201);
		List<Map<String, Object>> tcs = get(api(HttpMethod.GET, "/api/topic/test_case/project/" + f.projectId + "?page=1&limit=5", null, 200), "topics");
		f.tc1 = (String) tcs.get(0).get("id");
		f.tc1Key = (String) tcs.get(0).get("key");
		Map<String, Object> tc2 = topic("test_case", tcFolder, types.get(0), "Logout");
		f.tc2 = (String) tc2.get("id");
		f.tc2Key = (String) tc2.get("key");
		f.ticket = get(topic("backlog", rootFolder("backlog"), types.get(2), "Crash"), "id");
		built = true;
		return f;
	}

	/**
	 * Creates a test run holding the given test cases; returns its id and key. Each new topic
	 * waits for the next second: topic keys follow the last created topic, and the stored creation
	 * time has whole seconds.
	 */
	Map<String, String> newTestRun(String... testCaseIds) {
		Map<String, Object> run = topic("test_run", fx.trFolder, fx.trType, "Run");
		api(HttpMethod.PATCH, "/api/test-run/" + run.get("id") + "/test-case", Map.of("testCaseIdsToAdd", List.of(testCaseIds), "testCaseIdsToRemove", List.of()), 200);
		return Map.of("id", (String) run.get("id"), "key", (String) run.get("key"));
	}

	/** The test run test cases of a run, in order. */
	List<Map<String, Object>> runCases(String runId) {
		return get(api(HttpMethod.GET, "/api/test-run/" + runId + "/test-cases?page=1&limit=50", null, 200), "testRunTestCaseDatas");
	}

	/**
	 * A test-execution Jenkins connection to the stand-in for the given framework: pass and fail
	 * map to PASS and FAIL, the framework's other results to BLOCKED and NOT RUN.
	 */
	Map<String, Object> jenkinsConnection(String framework) throws Exception {
		TestServers.startStub("jenkins", 8095);
		Map<String, Object> body = new HashMap<>(Map.of("name", "Jk" + framework + fx.suffix + CONNECTIONS.incrementAndGet(), "serverUrl", JENKINS,
				"username", "jenkins", "apiToken", "jenkins-api-token", "displayedUsername", framework + " CI", "jobType", "TEST_EXECUTION",
				"automationFramework", framework, "avatar", Map.of("avatarKey", "INTEGRATION_1")));
		String pass = fx.results.get("PASS"), fail = fx.results.get("FAIL"), blocked = fx.results.get("BLOCKED"), notRun = fx.results.get("NOT RUN");
		body.put("jenkinsConnection" + framework.charAt(0) + framework.substring(1).toLowerCase() + "ConfigurationData", Map.of("ROBOT",
				Map.of("passStatusId", pass, "failStatusId", fail), "KATALON", Map.of("passStatusId", pass, "failStatusId", fail, "errorStatusId", blocked,
						"incompleteStatusId", notRun), "CYPRESS", Map.of("passStatusId", pass, "failStatusId", fail, "pendingStatusId", blocked,
								"skippedStatusId", notRun)).get(framework));
		return api(HttpMethod.POST, "/api/integration/jenkins/connection/account/" + ACCOUNT, body, 201);
	}

	/** The webhook token at the end of a connection's webhook URL. */
	static String webhookToken(Map<String, Object> connection) {
		String url = (String) connection.get("webhookToken");
		return url.substring(url.lastIndexOf('/') + 1);
	}

	static void nextSecond() {
		try {
			Thread.sleep(1050 - System.currentTimeMillis() % 1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Map<String, Object> topic(String category, String folder, String type, String title) {
		nextSecond();
		Map<String, Object> created = api(HttpMethod.POST, "/api/topic/" + category + "/folder/" + folder, Map.of("topicTypeId", type, "topicFields", fields(title)), 201);
		return get(created, "newTopic");
	}

	private List<Map<String, Object>> fields(String title) {
		return List.of(Map.of("fieldId", fx.titleField, "fieldValues", List.of(title)), Map.of("fieldId", fx.statusField, "fieldValues", List.of(fx.statusValue)));
	}

	private String rootFolder(String category) {
		Map<String, Object> tree = api(HttpMethod.POST, "/api/topic/" + category + "/project/" + fx.projectId + "/import", Map.of("topics", List.of()), 201);
		return ((List<String>) ((Map<String, Object>) tree.get("root")).get("children")).get(0);
	}

	private String search(String path, String name, String list) {
		Map<String, Object> page = api(HttpMethod.GET, path + "/account/" + ACCOUNT + "?page=1&limit=5&search=" + name, null, 200);
		return (String) ((List<Map<String, Object>>) page.get(list)).get(0).get("id");
	}

	private String field(String type, String title) {
		Map<String, Object> page = api(HttpMethod.GET, "/api/topic-field/account/" + ACCOUNT + "?page=1&limit=1000", null, 200);
		return ((List<Map<String, Object>>) page.get("topicfields")).stream().filter(f -> type.equals(f.get("topicFieldTypeName"))
				&& (title == null || title.equals(((List<Map<String, Object>>) f.get("titles")).get(0).get("title"))))
				.map(f -> (String) f.get("id")).findFirst().orElse(null);
	}

	private static String id(List<Map<String, Object>> list, String title) {
		return list.stream().filter(m -> ((List<Map<String, Object>>) m.get("titles")).get(0).get("title").equals(title))
				.map(m -> (String) m.get("id")).findFirst().get();
	}
}
