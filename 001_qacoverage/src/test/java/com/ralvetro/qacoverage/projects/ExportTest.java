/*
 * Exercises topic export end to end. Each test makes a fresh project, a TEST_CASE folder and a
 * topic, then posts an export request. It polls that export's status until the file exists and
 * reads the file back from the returned URL with Apache POI. Every export goes through the export
 * helper, and word builds on it to return a Word file's plain text. The request maps choose the
 * output type with format, the topics with topicsIds, and the fields written for each topic type
 * with exportTopicTypeFieldsDataList.
 */
package com.ralvetro.qacoverage.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/**
 * H13 export of topics to Excel and Word.
 */
@SuppressWarnings("unchecked")
class ExportTest extends ProjectsTestBase {

	@Test
	void topicsAreExportedToExcel() throws Exception {
		String project = project(unique("X"));
		String folder = folder(project, "TEST_CASE");
		Object topic = topic(folder, "test_case", "Exported title").get("id");
		// Title and status are picked for the TEST_CASE type, so the sheet should hold the topic's
		// title, its Open status and the name of the user who made it.
		Map<String, Object> status = export(project, folder, Map.of("format", "XLS", "topicsIds", List.of(topic),
				"exportTopicTypeFieldsDataList", List.of(Map.of("topicTypeId", TYPES.get("TEST_CASE"), "topicFieldsIds", List.of(titleField, statusField)))));
		// The finished status's filePath is a URL the file is streamed from; the try block closes
		// both the stream and the workbook.
		try (InputStream in = new URL((String) status.get("filePath")).openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
			// Sheet order is fixed: the exported topic type's sheet comes first and the general
			// information sheet second.
			assertEquals(List.of("TEST_CASE", "General Information"), List.of(book.getSheetName(0), book.getSheetName(1)));
			String text = new XSSFExcelExtractor(book).getText();
			assertTrue(text.contains("Exported title") && text.contains("Open") && text.contains("Admin Qacoverage"), text);
		}
		// Fetching by media id under the test's account returns the same file path. The same id
		// under another account name answers 404 FILE_NOT_FOUND.
		Map<String, Object> file = body(send(GET, "/api/export/" + status.get("mediaId") + "/account/" + account, null));
		assertEquals(status.get("filePath"), file.get("filePath"));
		expect(404, "FILE_NOT_FOUND", send(GET, "/api/export/" + status.get("mediaId") + "/account/qacoverage", null));
		// the test script block takes eight columns, so a field after it starts in the ninth
		status = export(project, folder, Map.of("format", "XLS", "topicsIds", List.of(topic),
				"exportTopicTypeFieldsDataList", List.of(Map.of("topicTypeId", TYPES.get("TEST_CASE"), "topicFieldsIds", List.of("testScript", titleField)))));
		try (InputStream in = new URL((String) status.get("filePath")).openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
			List<Integer> columns = new ArrayList<>();
			// Every cell of the first sheet is scanned, and the column index is recorded for the
			// Title header and for the title value. Indexes are zero-based, so exactly two hits at
			// 8 means both sit in the ninth column.
			book.getSheetAt(0).forEach(row -> row.forEach(cell -> {
				if (List.of("Title", "Exported title").contains(cell.toString())) {
					columns.add(cell.getColumnIndex());
				}
			}));
			assertEquals(List.of(8, 8), columns);
		}
	}

	@Test
	void topicsAreExportedToWordAndExportRulesHold() throws Exception {
		String project = project(unique("X"));
		String folder = folder(project, "TEST_CASE");
		Object topic = topic(folder, "test_case", "Word title").get("id");
		// A field list under the "common" type id names fields for any topic type; the list view
		// requires it, as the 400 further down shows.
		List<Map<String, Object>> common = List.of(Map.of("topicTypeId", "common", "topicFieldsIds", List.of(titleField)));
		// topicsIds "all" with byFolderName exports the folder's topics in the detailed view. The
		// text should show the key TC1 next to the title.
		String detailed = word(project, folder, Map.of("format", "DOC_DETAILED_VIEW", "topicsIds", List.of("all"), "byFolderName", true,
				"exportTopicTypeFieldsDataList", List.of(Map.of("topicTypeId", TYPES.get("TEST_CASE"), "topicFieldsIds", List.of(titleField)))));
		assertTrue(detailed.contains("TC1") && detailed.contains("Word title"), detailed);
		// Here "all" also stands in for the folder, with the list view and the common field list.
		assertTrue(word(project, "all", Map.of("format", "DOC_LIST_VIEW", "topicsIds", List.of("all"), "exportTopicTypeFieldsDataList", common)).contains("Word title"));

		// Asks which fields the given topics share; for this test case the answer must be exactly
		// its title and status list fields.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) send(POST, "/api/export/test_case/project/" + project + "/folder/" + folder
				+ "/common-topic-fields", List.of(topic)).getBody();
		assertEquals(java.util.Set.of("TITLE_FIELD", "STATUS_LIST"), fields.stream().map(f -> f.get("fieldType")).collect(java.util.stream.Collectors.toSet()));
		String url = "/api/export/test_case/project/" + project + "/folder/" + folder;
		// A mutable copy, so each step below changes one entry and checks the error it triggers.
		Map<String, Object> data = new HashMap<>(Map.of("format", "DOC_LIST_VIEW", "topicsIds", List.of(topic),
				"exportTopicTypeFieldsDataList", List.of(Map.of("topicTypeId", TYPES.get("TEST_CASE"), "topicFieldsIds", List.of(titleField)))));
		// The list view refuses a per-type field list and asks for the common one.
		expect(400, "COMMON_TOPIC_TYPE_REQUIRED", send(POST, url, data));
		data.put("format", "ODT");
		// ODT is refused as a format, and XLS with an empty field list is refused too, both as
		// INVALID_DATA.
		expect(400, "INVALID_DATA", send(POST, url, data));
		data.put("format", "XLS");
		data.put("exportTopicTypeFieldsDataList", List.of());
		expect(400, "INVALID_DATA", send(POST, url, data));
		data.put("exportTopicTypeFieldsDataList", common);
		// A topic from another project is sent to this project's export URL, which answers
		// INVALID_TOPIC_PROJECT.
		data.put("topicsIds", List.of(topic(folder(project(unique("X")), "TEST_CASE"), "test_case", "elsewhere").get("id")));
		expect(400, "INVALID_TOPIC_PROJECT", send(POST, url, data));
	}

	/**
	 * Starts an export and waits until its file is made; returns the finished status.
	 */
	private Map<String, Object> export(String project, String folder, Map<String, Object> data) throws InterruptedException {
		// Creation must answer 201 with a statusId, which names the status resource to wait on.
		// The final status must be TERMINATED, and the whole status map is printed if it is not.
		Map<String, Object> status = expect(201, null, send(POST, "/api/export/test_case/project/" + project + "/folder/" + folder, data));
		status = await("/api/export/status/" + status.get("statusId"), "status");
		assertEquals("TERMINATED", status.get("status"), String.valueOf(status));
		return status;
	}

	/**
	 * The text of a Word export.
	 */
	private String word(String project, String folder, Map<String, Object> data) throws Exception {
		// The export's file is opened as a Word document and the text of all its paragraphs is
		// extracted; the try block closes the extractor.
		try (InputStream in = new URL((String) export(project, folder, data).get("filePath")).openStream();
				XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(in))) {
			return text.getText();
		}
	}
}
