/*
 * Builds Excel sheets (POI XSSF) and Word documents (POI XWPF, plus docx4j on one rich-text path)
 * that list topics, test-run test cases, and the tickets and Jira issues linked to test-run steps.
 * Callers pass one list of field keys. A key is either a fixed name such as "key",
 * "linkedJiraIssues" or "testScript", or a topic-field UUID string. Header builders and row
 * builders walk that same list in the same order, so cells line up. Values come from
 * getTopicFieldValueToInsert and the linked-value helpers. Row builders return the last row index
 * they used, because step-by-step scripts spill onto extra rows.
 */
package com.ralvetro.qacoverage.service.export;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsConnection;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicExportStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicExportStatusRepository;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiException;
import com.ralvetro.qacoverage.service.integration.azure.api.AzureDevopsApiService;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemNativeDTO;
import com.ralvetro.qacoverage.service.integration.azure.native_dto.AzureDevopsWorkItemsListNativeDTO;
import com.ralvetro.qacoverage.service.jira.JiraAPIService;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssue;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraPriority;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraReporter;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.test.run.TestRunMailSupportedFields;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.TopicTraceabilityService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;

import feign.FeignException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlException;
import org.docx4j.convert.in.xhtml.XHTMLImporter;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.RFonts;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Spring component with no mutable fields of its own. Every workbook, sheet, document, table and
 * row it touches is passed in by the caller. The injected services supply field titles and values,
 * traceability links, test scripts, remote Jira and Azure data, and export progress storage.
 */
@Component
public class ExportUtils {
  @Autowired
  private TopicService topicService;

  @Autowired
  private TopicFieldService topicFieldService;

  @Autowired
  private TopicTraceabilityService topicTraceabilityService;

  @Autowired
  private TopicTestScriptService topicTestScriptService;

  /**
   * Carriage return plus line feed, built from char codes 13 and 10. It separates multi-value text
   * inside Excel cells. The linked-value helpers switch to the literal "/n" marker when building
   * Word text.
   */
  private static final String CRLF = Character.toString((char) 13) + Character.toString((char) 10);

  /**
   * Resolves localized header labels and the "noJiraIssue" fallback text. Every lookup in this
   * class builds its locale from the connected user's language code.
   */
  @Autowired
  private ResourceBundleMessageSource messageSource;

  @Autowired
  private JiraAPIService jiraApiService;

  @Autowired
  private AzureDevopsApiService azureApiService;

  /**
   * Stores the running exported-topic count that saveExportTopicsNb writes on the
   * TopicExportStatus passed to it.
   */
  @Autowired
  private TopicExportStatusRepository topicExportStatusRepository;

  /**
   * createExcelTableHeaders.
   *
   * @param data .
   * @param rowTopicCount .
   * @param wb .
   * @param sheet .
   * @param connectedUser .
   * @return .
   */
  public int createExcelTableHeaders(
      Pair<List<String>, List<Topic>> data,
      int rowTopicCount, XSSFWorkbook wb,
      XSSFSheet sheet, User connectedUser) {
    // Excel Headers values
    int createdRowCount = addExcelHeadersRowValues(wb, sheet, data.getKey(), connectedUser);
    // addExcelHeadersRowValues writes the header into row 0 and returns 0, so this method returns
    // 1. That is the index of the first data row.
    return createdRowCount + 1;
  }

  /**
   * addExcelHeadersRowValues.
   *
   * @param wb .
   * @param sheet .
   * @param topicFields .
   * @param connectedUser .
   * @return .
   */
  public int addExcelHeadersRowValues(XSSFWorkbook wb, XSSFSheet sheet, List<String> topicFields, User connectedUser) {
    // The header always goes to row 0, whatever row count the caller holds. One header style is
    // created and shared by every cell in this row.
    Row headersRow = sheet.createRow(0);
    CellStyle style = ExportStylesGenerator.generateHeadersStyle(wb);
    // Row heights are in twentieths of a point, so 400 gives a 20-point header row.
    headersRow.setHeight((short) 400);
    int columnCount = 0;
    // columnCount advances by one per field, except for "testScript", which claims a whole block
    // of columns. The row builders advance by the same amount, so values land under these headers.
    for (String field : topicFields) {
      switch (field) {
        // The fixed keys "key" and "version" get literal English labels. The linked-item and
        // test-script headers are looked up in messageSource under the user's language.
        case "key":
          createExcelTableCell(sheet, headersRow, columnCount, "ID", style, 1, 1, false);
          break;
        case "version":
          createExcelTableCell(sheet, headersRow, columnCount, "Version", style, 1, 1, false);
          break;
        case "linkedTestCases":
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount,
              messageSource.getMessage("linkedTestCases", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          break;
        case "linkedRequirements":
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount,
              messageSource.getMessage("linkedRequirements", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          break;
        case "linkedTickets":
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount,
              messageSource.getMessage("linkedTickets", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          break;
        case "linkedJiraIssues":
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount,
              messageSource.getMessage("linkedJiraIssues", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          break;
        case "linkedAzureWorkItems":
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount,
              messageSource.getMessage("linkedAzureWorkItems", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          break;
        // A test script spreads over one column per layout: four step-by-step columns, the Gherkin
        // text, the plain text, and the action/result pair. Each sits at columnCount plus its enum
        // offset, so one header row serves every script type.
        case "testScript":
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(),
              messageSource.getMessage("testScriptStepNumber", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DESCRIPTION.getColumnNumber(),
              messageSource.getMessage("testScriptStepDesc", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DATA.getColumnNumber(),
              messageSource.getMessage("testScriptStepData", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_RESULT.getColumnNumber(),
              messageSource.getMessage("testScriptStepExpectedResult", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber(),
              messageSource.getMessage("testScriptGherkinText", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber(),
              messageSource.getMessage("testScriptPlainText", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.ACTIONS_TEXT.getColumnNumber(),
              messageSource.getMessage("testScriptActions", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          // The actions-result column reuses the "testScriptStepExpectedResult" label, so that
          // label appears twice in the block.
          createExcelTableCell(
              sheet,
              headersRow,
              columnCount + TestScriptExportTableColumns.ACTIONS_RESULT.getColumnNumber(),
              messageSource.getMessage("testScriptStepExpectedResult", null, new Locale(connectedUser.getLanguage().getCode())),
              style, 1, 1, false);
          // Adding TOTAL_COLUMNS - 1 here, plus the shared increment after the switch, moves past
          // the whole block. With a block of N columns starting at column c, the next field starts
          // at column c + N.
          columnCount += TestScriptExportTableColumns.TOTAL_COLUMNS.getColumnNumber() - 1;
          break;
        // Any other key must be a topic-field UUID string; UUID.fromString throws
        // IllegalArgumentException otherwise. The title is looked up in the user's language,
        // falling back to the account's language when that lookup returns null. A header can
        // therefore cost up to three service calls.
        default:
          String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getLanguage()) != null
              ? topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getLanguage()).getTitle()
              : topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getAccount().getLanguage())
                  .getTitle();
          createExcelTableCell(sheet, headersRow, columnCount, fieldTitle, style, 1, 1, false);
          break;
      }
      columnCount++;
    }
    // The return value is the constant 0; createExcelTableHeaders adds 1 to it to get the first
    // data row.
    return 0;
  }

  /**
   * addExcelTopicsTableRow.
   * @param wb .
   * @param sheet .
   * @param topic .
   * @param topicFields .
   * @param connectedUser .
   * @param rowTopicCount .
   * @param licenseType .
   * @return .
   */
  public int addExcelTopicsTableRow(XSSFWorkbook wb, XSSFSheet sheet, Topic topic, List<String> topicFields, User connectedUser,
      int rowTopicCount, String licenseType, String machineId) throws Exception {
    // A topic fills row rowTopicCount, or several consecutive rows when its step-by-step script
    // has more than one step. The returned index is the last row written, so the next topic must
    // start after it.
    Row topicRow = sheet.createRow(rowTopicCount);
    // 650 twentieths of a point gives a 32.5-point data row, taller than the 20-point header.
    topicRow.setHeight((short) 650);
    // One general style is created per row and shared by all plain cells in it.
    // createExcelTableCell sets wrap text on this object, so the setting holds for every cell that
    // uses it.
    CellStyle style = ExportStylesGenerator.getGeneralStyle(wb);
    int columnCount = 0;
    for (String field : topicFields) {
      switch (field) {
        case "key":
          createExcelTableCell(sheet, topicRow, columnCount, topic.getKey(), style, 1, 1, false);
          break;
        case "version":
          createExcelTableCell(sheet, topicRow, columnCount, topic.getVersion(), style, 1, 1, false);
          break;
        // The Excel variants of the linked-value helpers run with isWord false, so several linked
        // items are separated by CRLF inside one cell.
        case "linkedTestCases":
          createExcelTableCell(sheet, topicRow, columnCount, getLinkedTestCasesValue(topic, false, licenseType, machineId), style, 1, 1, false);
          break;
        case "linkedRequirements":
          createExcelTableCell(sheet, topicRow, columnCount, getLinkedRequirementsValue(topic, false, licenseType, machineId), style, 1, 1, false);
          break;
        case "linkedTickets":
          createExcelTableCell(sheet, topicRow, columnCount, getLinkedTicketsValue(topic, false, licenseType, machineId), style, 1, 1, false);
          break;
        // The Jira and Azure helpers call remote services for every topic row. A failed Jira
        // lookup becomes localized placeholder text. An Azure call that still fails after its
        // retry propagates out of this method.
        case "linkedJiraIssues":
          createExcelTableCell(sheet, topicRow, columnCount, getLinkedJiraIssuesValue(topic, connectedUser, false), style, 1, 1, false);
          break;
        case "linkedAzureWorkItems":
          createExcelTableCell(sheet, topicRow, columnCount, getLinkedAzureWorkItemsValue(topic, connectedUser, false), style, 1, 1, false);
          break;
        case "testScript":
          // fillTestScriptExcelColumns may create extra rows; its return value replaces
          // rowTopicCount. topicRow still points at the topic's first row, so fields after
          // "testScript" are written there, beside the first step.
          rowTopicCount = fillTestScriptExcelColumns(sheet, topicRow, columnCount, style, rowTopicCount, topic);
          columnCount += TestScriptExportTableColumns.TOTAL_COLUMNS.getColumnNumber() - 1;
          break;
        default:
          // The display text is computed first. The field entity is then fetched again by UUID to
          // choose styling from its type name.
          String fieldValue = getTopicFieldValueToInsert(field, topic, connectedUser);
          TopicField topicField = topicFieldService.get(UUID.fromString(field));
          // Status-list cells get a style and font of their own, so the status color does not
          // reach the row's shared style.
          if (TopicFieldTypes.STATUS_LIST.name().equalsIgnoreCase(topicField.getFieldType().getName())) {
            CellStyle statusStyle = ExportStylesGenerator.getGeneralStyle(wb);
            XSSFFont font = wb.createFont();
            // The color comes from the first status value. With no value for this field, the
            // font keeps its default color. A fresh font carries this cell's
            // color.
            String statusColor = topicService.getFieldValues(topic, topicField).stream()
                .map(i -> i.getTopicFieldStatusListValue().getTopicFieldStatus().getColor()).findFirst().orElse(null);
            // Color.decode expects a "#RRGGBB" or "0x"-prefixed hexadecimal string; a stored color
            // in another form throws NumberFormatException.
            if (statusColor != null) {
              font.setColor(new XSSFColor(Color.decode(statusColor.toUpperCase()), new DefaultIndexedColorMap()));
            }
            statusStyle.setFont(font);
            createExcelTableCell(sheet, topicRow, columnCount, fieldValue, statusStyle, 1, 1, false);
          } else {
            // Values whose type name contains "RICH" or "ACTIVITY_COMMENT" are treated as HTML and
            // converted by getRichTextStringForExcelSheet. All others are written as plain text.
            createExcelTableCell(sheet, topicRow, columnCount, fieldValue, style, 1, 1, topicField.getFieldType().getName().contains("RICH")
                || topicField.getFieldType().getName().contains("ACTIVITY_COMMENT"));
          }
          break;
      }
      columnCount++;
    }
    // This is the topic's first row when it has no multi-step script, otherwise the row of its
    // last step.
    return rowTopicCount;
  }

  /**
   * Returns the topic's Azure work items as "id title" entries, each preceded by the delimiter, so
   * the result starts with a separator. Items 12 and 13 give CRLF + "12 Title A" + CRLF + "13
   * Title B". With no Azure links, no remote call is made and the result is "".
   */
  private Object getLinkedAzureWorkItemsValue(Topic topic, User connectedUser, boolean isWord) throws Exception {
    // "/n" is a text marker, not a newline. addTextToDoc splits Word text on it and inserts
    // breaks.
    String delimiter = (isWord) ? "/n" : CRLF;
    String fieldValues = "";
    AzureDevopsWorkItemsListNativeDTO azureNativeLinks = new AzureDevopsWorkItemsListNativeDTO();
    List<Integer> azureLinksIds = topic.getAzureLinks().stream().map(el -> el.getWorkItemId())
        .collect(Collectors.toList());
    if (azureLinksIds.size() > 0) {
      // The topic's project must have an Azure connection. This getter chain is reached only when
      // the topic has at least one Azure link.
      AzureDevopsConnection azureConnection = topic.getProject()
          .getAzureConnectionProject().getAzureConnection();
      // A 401 from the Azure API triggers one token refresh and one retry. Any other
      // AzureDevopsApiException keeps the freshly constructed list object from above. A
      // FeignException always triggers a refresh and retry. Exceptions thrown by either retry
      // propagate to the caller.
      try {
        azureNativeLinks = azureApiService.getWorkItems(azureConnection, azureLinksIds);
      } catch (AzureDevopsApiException exception) {
        if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
          azureApiService.refreshToken(azureConnection);
          azureNativeLinks = azureApiService.getWorkItems(azureConnection, azureLinksIds);
        }
      } catch (FeignException exc) {
        azureApiService.refreshToken(azureConnection);
        azureNativeLinks = azureApiService.getWorkItems(azureConnection, azureLinksIds);
      }
      for (AzureDevopsWorkItemNativeDTO azureLink : azureNativeLinks.getValue()) {
        // A work item whose id or title cannot be read contributes the text stored under the
        // "noJiraIssue" message key, and the loop continues with the next item.
        try {
          fieldValues = String.join(delimiter,
              fieldValues,
              azureLink.getId() + " " + azureLink.getFields().getTitle());

        } catch (Exception e) {
          fieldValues = String.join(delimiter,
              fieldValues,
              messageSource.getMessage("noJiraIssue", null, new Locale(connectedUser.getLanguage().getCode())));
        }
      }
    }
    return fieldValues;
  }

  /**
   * fillTestScriptExcelColumns.
   *
   * @param sheet .
   * @param topicRow .
   * @param columnCount .
   * @param style .
   * @param rowTopicCount .
   * @param topic .
   * @return .
   */
  @SuppressWarnings("ENUM_SWITCH")
  public int fillTestScriptExcelColumns(XSSFSheet sheet, Row topicRow, int columnCount, CellStyle style, int rowTopicCount, Topic topic) {
    // Writes one topic's test-script block starting at columnCount, with the layout chosen by the
    // stored script type. Single-text types write one row; STEP_BY_STEP writes one row per step.
    // valueOf throws IllegalArgumentException for a type name not in TopicTestScripts.
    TopicTestScript testScript = topicTestScriptService.getTestScriptByTopic(topic);
    if (testScript != null) {
      switch (TopicTestScripts.valueOf(testScript.getScriptType())) {
        case GHERKIN:
          // Every column of the block except the Gherkin one gets an empty styled cell. Only the
          // first step's Gherkin text is used, and a script with no steps makes get(0) throw
          // IndexOutOfBoundsException.
          for (int i = 0; i < TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber(); i++) {
            createExcelTableCell(sheet, topicRow, columnCount + i, "", style, 1, 1, false);
          }
          for (int i = TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber() + 1; i < TestScriptExportTableColumns.TOTAL_COLUMNS
              .getColumnNumber(); i++) {
            createExcelTableCell(sheet, topicRow, columnCount + i, "", style, 1, 1, false);
          }
          createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber(),
              parseGherkinTextForExcel(testScript.getTopicTestScriptSteps().get(0).getGherkinText()), style, 1, 1, false);
          break;
        // Plain-text scripts put the first step's text, converted as HTML rich text, in the
        // plain-text column. Every other column of the block is blanked.
        case PLAIN_TEXT:
          for (int i = 0; i < TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber(); i++) {
            createExcelTableCell(sheet, topicRow, columnCount + i, "", style, 1, 1, false);
          }
          for (int i = TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber() + 1; i < TestScriptExportTableColumns.TOTAL_COLUMNS
              .getColumnNumber(); i++) {
            createExcelTableCell(sheet, topicRow, columnCount + i, "", style, 1, 1, false);
          }
          createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber(),
              testScript.getTopicTestScriptSteps().get(0).getPlainText(), style, 1, 1, true);
          break;
        // One-rich-step scripts fill the action and expected-result columns from the first step.
        // The loops blank everything before ACTIONS_TEXT and after ACTIONS_RESULT, and leave any
        // column between the two untouched.
        case ONE_RICH_STEP:
          for (int i = 0; i < TestScriptExportTableColumns.ACTIONS_TEXT.getColumnNumber(); i++) {
            createExcelTableCell(sheet, topicRow, columnCount + i, "", style, 1, 1, false);
          }
          for (int i = TestScriptExportTableColumns.ACTIONS_RESULT.getColumnNumber() + 1; i < TestScriptExportTableColumns.TOTAL_COLUMNS
              .getColumnNumber(); i++) {
            createExcelTableCell(sheet, topicRow, columnCount + i, "", style, 1, 1, false);
          }
          createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.ACTIONS_TEXT.getColumnNumber(),
              testScript.getTopicTestScriptSteps().get(0).getPlainText(), style, 1, 1, true);
          createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.ACTIONS_RESULT.getColumnNumber(),
              testScript.getTopicTestScriptSteps().get(0).getExpectedResult(), style, 1, 1, true);
          break;
        // Any other TopicTestScripts constant also gets the step-by-step layout. For a three-step
        // script starting at row r, the steps land on rows r, r+1 and r+2, numbered 1 to 3, and
        // the method returns r+2.
        case STEP_BY_STEP:
        default:
          int rowStep = 1;
          for (TopicTestScriptStep step : testScript.getTopicTestScriptSteps()) {
            // Continuation rows are new sheet rows. Every column left of the step-number column,
            // including the topic's own field columns, gets an empty styled cell on them.
            if (rowStep != 1) {
              rowTopicCount++;
              topicRow = sheet.createRow(rowTopicCount);
              topicRow.setHeight((short) 650);
              for (int i = 0; i < columnCount + TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(); i++) {
                createExcelTableCell(sheet, topicRow, i, "", style, 1, 1, false);
              }
            }
            // On every step row, the columns after the step result up to the end of the block are
            // blanked.
            for (int i = columnCount + TestScriptExportTableColumns.STEP_BY_STEP_RESULT.getColumnNumber()
                + 1; i < columnCount + TestScriptExportTableColumns.TOTAL_COLUMNS.getColumnNumber(); i++) {
              createExcelTableCell(sheet, topicRow, i, "", style, 1, 1, false);
            }
            createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(), rowStep, style, 1,
                1, false);
            createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DESCRIPTION.getColumnNumber(),
                step.getDescription(), style, 1, 1, true);
            createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DATA.getColumnNumber(), step.getData(),
                style, 1, 1, true);
            createExcelTableCell(sheet, topicRow, columnCount + TestScriptExportTableColumns.STEP_BY_STEP_RESULT.getColumnNumber(),
                step.getExpectedResult(), style, 1, 1, true);
            rowStep++;
          }
          break;
      }
    } else {
      // Without a script, cells from the STEP_BY_STEP_NB offset to the end of the block are
      // written empty with the row style.
      for (int i = TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(); i < TestScriptExportTableColumns.TOTAL_COLUMNS
          .getColumnNumber(); i++) {
        createExcelTableCell(sheet, topicRow, columnCount + i, "", style, 1, 1, false);
      }
    }

    columnCount += TestScriptExportTableColumns.TOTAL_COLUMNS.getColumnNumber();
    return rowTopicCount;
  }

  /**
   * Inserts CRLF before each Gherkin keyword other than "Given", so every clause starts a new line
   * in the cell: "Given a When b Then c" becomes "Given a " CRLF "When b " CRLF "Then c". Matching
   * is plain case-sensitive substring replacement, so these words also get a break when they occur
   * inside longer words.
   */
  private String parseGherkinTextForExcel(String gherkinText) {
    String output = "";
    output = gherkinText.replace("When", CRLF + "When");
    output = output.replace("Then", CRLF + "Then");
    output = output.replace("And", CRLF + "And");
    output = output.replace("But", CRLF + "But");
    return output;
  }

  /**
   * Word counterpart of the Excel splitter. It inserts the "/n" marker plus a space, which
   * addTextToDoc turns into breaks: "Given a When b" becomes "Given a /n When b".
   */
  private String parseGherkinTextForWord(String gherkinText) {
    String output = "";
    output = gherkinText.replace("When", "/n When");
    output = output.replace("Then", "/n Then");
    output = output.replace("And", "/n And");
    output = output.replace("But", "/n But");
    return output;
  }

  /**
   * getTopicFieldValueToInsert.
   *
   * @param field .
   * @param topic .
   * @return .
   */
  @SuppressWarnings("ENUM_SWITCH")
  public String getTopicFieldValueToInsert(String field, Topic topic, User connectedUser) {
    // Returns a topic's value for one topic-field UUID as display text. The branch is chosen by
    // comparing the field type name case-insensitively, and the first match wins, so the specific
    // types are tested before the generic isList and raw-value cases. Multi-valued results are
    // joined with CRLF, for Word exports too. A null result becomes "".
    TopicField topicField = topicFieldService.get(UUID.fromString(field));
    String fieldValues = "";
    // Dates are shown as "yyyy-MM-dd HH:mm:ss" in the account's time zone. TimeZone.getTimeZone
    // falls back to GMT for an id it does not recognize.
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
    if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATION_DATE.name())) {
      fieldValues = dateFormatter.format(topic.getCreatedAt());
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATED_BY.name())) {
      fieldValues = topic.getUser().getFullName();
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.FOLDER_FIELD.name())) {
      fieldValues = topic.getFolder().getPath();
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.UPDATE_DATE.name())) {
      // Only the update date is checked for null here; when absent it gives an empty string.
      fieldValues = topic.getUpdatedAt() != null ? dateFormatter.format(topic.getUpdatedAt()) : "";
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())) {
      List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, topicField);
      fieldValues = String.join(CRLF,
          users.stream().map(TopicFieldUser::getSelectedUser)
              .map(User::getFullName)
              .collect(Collectors.toList()));
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
      List<TopicFieldPrivateUser> users = topicService.getTopicFieldPrivateUsers(topic, topicField);
      fieldValues = String.join(CRLF,
          users.stream().map(TopicFieldPrivateUser::getSelectedUser)
              .map(User::getFullName)
              .collect(Collectors.toList()));
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {
      // Single-choice user fields show only the first selected user's full name. The selection is
      // fetched once for the check and again for the value.
      if (topicService.getTopicFieldSelectedUsers(topic, topicField).isEmpty() == false)
        fieldValues = topicService.getTopicFieldSelectedUsers(topic, topicField).get(0).getSelectedUser().getFullName();
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.ACTIVITY_COMMENT.name())) {
      List<TopicFieldComment> comments = topicService.getTopicFieldComments(topic, topicField);
      fieldValues = String.join(CRLF,
          comments.stream().map(TopicFieldComment::getComment)
              .collect(Collectors.toList()));
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
      // Sprint fields show only the first selected sprint's name; with none selected the value
      // stays "".
      if (topic.getTopicSelectedSprints().isEmpty() == false)
        fieldValues = topic.getTopicSelectedSprints().get(0).getSprint().getName();
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
      // Status titles are taken in the user's language code, so each status needs a title in that
      // language.
      fieldValues = String.join(CRLF,
          topicService.getFieldValues(topic, topicField).stream().map(
              v -> v.getTopicFieldStatusListValue().getTopicFieldStatus().getTopicFieldStatusTitle(connectedUser.getLanguage().getCode())
                  .getTitle())
              .collect(Collectors.toList()));
    } else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
      // Script fields render as the script language, a CRLF, then the script body. A field with no
      // script stays "".
      TopicFieldScript topicScript = topicService.getTopicFieldScript(topic, topicField);
      if (topicScript != null) {
        fieldValues = String
            .join(CRLF,
                topicScript.getScriptLanguage(),
                topicScript.getScript());
      }
    } else if (topicField.getFieldType().isList()) {
      // Generic list types show the value of each chosen list entry, one per line.
      fieldValues = String.join(
          CRLF,
              topicService
                  .getFieldValues(topic, topicField)
                  .stream()
                  .map(TopicFieldValue::getTopicFieldListValue)
                  .map(TopicFieldListValue::getValue)
                  .collect(Collectors.toList()));
    } else {
      // Any remaining type shows its raw stored values, one per line.
      fieldValues = String.join(CRLF,
          topicService.getFieldValues(topic, topicField).stream().map(TopicFieldValue::getFieldValue).collect(Collectors.toList()));
    }
    return fieldValues != null ? fieldValues : "";
  }


  /**
   * Makes one Jira API call per link, in the topic's link order. Each entry is "KEY summary"
   * preceded by the delimiter, so the output starts with a separator. Any exception for a link,
   * whether a missing issue or a failed call, adds the localized "noJiraIssue" text instead, and
   * the loop goes on.
   */
  private String getLinkedJiraIssuesValue(Topic topic, User connectedUser, boolean isWord) {
    String delimiter = (isWord) ? "/n" : CRLF;
    String fieldValues = "";
    for (JiraLink jiraLink : topic.getJiraLinks()) {
      try {
        NativeJiraIssue jiraIssue = jiraApiService.getJiraApiIssueById(
            jiraLink.getIssueId(),
            jiraLink.getJiraProject().getJiraConnectionProject().getJiraConnection());
        fieldValues = String.join(delimiter, fieldValues, jiraIssue.getKey() + " " + jiraIssue.getFields().getSummary());
      } catch (Exception e) {
        fieldValues = String.join(
            delimiter,
            fieldValues,
            messageSource.getMessage("noJiraIssue", null, new Locale(connectedUser.getLanguage().getCode())));
      }
    }
    return fieldValues;
  }

  /**
   * Lists tickets (BACKLOG topics) linked to this topic in either direction as "KEY - title",
   * joined by the delimiter with no leading separator. Where this topic is the linker, the linked
   * topic is listed; where it is the linked side, the linker is listed. The result is therefore
   * the other end of each link, and a pair linked both ways appears twice.
   */
  private String getLinkedTicketsValue(Topic topic, boolean isWord, String licenseType, String machineId)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
    // The category is passed as the plain enum name under a SAAS license, and otherwise as its
    // LicenseValuesCryptor.sha1Encode with machineId. licenseType must not be null, since equals
    // is called on it.
    String bckCat = (licenseType.equals(AccountLicenseTypes.SAAS.name()))
        ? TopicCategories.BACKLOG.name()
        : LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(), machineId);
    String delimiter = (isWord) ? "/n" : CRLF;
    List<TopicTopicLink> linkedTopics1 = topicTraceabilityService.getTopicsLinkedToTopicByLinkerIdAndTopicCategory(topic, bckCat);
    List<TopicTopicLink> linkedTopics2 = topicTraceabilityService.getTopicsLinkedToTopicByLinkedIdAndTopicCategory(topic, bckCat);
    List<String> topics = linkedTopics1.stream().map(TopicTopicLink::getTopicLinked)
        .map(ticket -> ticket.getKey() + " - " + topicService.getTitle(ticket)).collect(Collectors.toList());

    topics.addAll(linkedTopics2.stream().map(TopicTopicLink::getTopicLinker)
        .map(ticket -> ticket.getKey() + " - " + topicService.getTitle(ticket)).collect(Collectors.toList()));
    return String.join(delimiter, topics);
  }

  /**
   * Same two-direction lookup and formatting as getLinkedTicketsValue, for REQUIREMENT topics.
   * Each listed topic costs one topicService.getTitle call.
   */
  private String getLinkedRequirementsValue(Topic topic, boolean isWord, String licenseType, String machineId)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
    String rqCat = (licenseType.equals(AccountLicenseTypes.SAAS.name()))
        ? TopicCategories.REQUIREMENT.name()
        : LicenseValuesCryptor.sha1Encode(TopicCategories.REQUIREMENT.name(), machineId);
    String delimiter = (isWord) ? "/n" : CRLF;
    List<TopicTopicLink> linkedTopics1 = topicTraceabilityService.getTopicsLinkedToTopicByLinkerIdAndTopicCategory(topic, rqCat);
    List<TopicTopicLink> linkedTopics2 = topicTraceabilityService.getTopicsLinkedToTopicByLinkedIdAndTopicCategory(topic, rqCat);
    List<String> topics = linkedTopics1.stream().map(TopicTopicLink::getTopicLinked)
        .map(ticket -> ticket.getKey() + " - " + topicService.getTitle(ticket)).collect(Collectors.toList());
        topics.addAll(linkedTopics2.stream().map(TopicTopicLink::getTopicLinker)
        .map(ticket -> ticket.getKey() + " - " + topicService.getTitle(ticket)).collect(Collectors.toList()));
    return String.join(delimiter, topics);
  }

  /**
   * Same two-direction lookup and formatting for TEST_CASE topics. Links found by the linker query
   * come first, then those found by the linked query.
   */
  private String getLinkedTestCasesValue(Topic topic, boolean isWord, String licenseType, String machineId)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
    String tcCat = (licenseType.equals(AccountLicenseTypes.SAAS.name()))
        ? TopicCategories.TEST_CASE.name()
        : LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_CASE.name(), machineId);
    String delimiter = (isWord) ? "/n" : CRLF;
    List<TopicTopicLink> linkedTopics1 = topicTraceabilityService.getTopicsLinkedToTopicByLinkerIdAndTopicCategory(topic, tcCat);
    List<TopicTopicLink> linkedTopics2 = topicTraceabilityService.getTopicsLinkedToTopicByLinkedIdAndTopicCategory(topic, tcCat);
    List<String> topics = linkedTopics1.stream().map(TopicTopicLink::getTopicLinked)
        .map(ticket -> ticket.getKey() + " - " + topicService.getTitle(ticket)).collect(Collectors.toList());

        topics.addAll(linkedTopics2.stream().map(TopicTopicLink::getTopicLinker)
        .map(ticket -> ticket.getKey() + " - " + topicService.getTitle(ticket)).collect(Collectors.toList()));
    return String.join(delimiter, topics);
  }

  /**
   * createExcelTableCell.
   *
   * @param sheet .
   * @param row .
   * @param columnCount .
   * @param value .
   * @param style .
   */
  public void createExcelTableCell(XSSFSheet sheet, Row row, int columnCount, Object value, CellStyle style, int fusionCellsColNb,
      int fusionCellsRowNb, boolean isRichText) {
    // Creates the cell, merges if asked, then writes the value by type: an Integer as a number, a
    // Boolean as a boolean, anything else as text, with null becoming "".
    Cell cell = row.createCell(columnCount);
    // Wrap text is set on the style object itself, which callers share across a row, so it holds
    // for every cell using that style.
    style.setWrapText(true);
    // The merge happens before the value is written. Counts of 1 for both columns and rows merge
    // nothing.
    generateMergedCels(sheet, fusionCellsColNb, fusionCellsRowNb, row, columnCount);
    cell.setCellStyle(style);
    if (value instanceof Integer) {
      cell.setCellValue((Integer) value);
    } else if (value instanceof Boolean) {
      cell.setCellValue((Boolean) value);
    } else {
      // For rich text, the HTML is converted and shrink-to-fit is set on the cell's style, the
      // same shared object passed in. Row height -1 resets the row to the sheet default. If
      // conversion throws, the stack trace is printed and the cell keeps no value.
      if (isRichText) {
        try {
          cell.setCellValue(getRichTextStringForExcelSheet(value, sheet, cell));
          cell.getCellStyle().setShrinkToFit(true);
          style.setWrapText(true);
          cell.setCellStyle(style);
          cell.getRow().setHeight((short) -1);
        } catch (BadLocationException | IOException e) {
          e.printStackTrace();
        }
      } else {
        cell.setCellValue((value != null) ? value.toString() : "");
      }
      cell.setCellStyle(style);
    }
    // Auto-sizing, which also considers merged cells, runs after every cell write, so its cost
    // grows with the number of rows in the sheet.
    sheet.autoSizeColumn(columnCount, true);
  }

  /**
   * Converts an HTML value into an Excel rich string. HTML tables are cut out, rendered to PNG
   * images and anchored over the cell. The remaining HTML is loaded into a Swing HTMLDocument; its
   * paragraph text is concatenated, then styled fragment by fragment with fonts derived from the
   * Swing attributes.
   */
  private RichTextString getRichTextStringForExcelSheet(Object value, XSSFSheet sheet, Cell cell) throws BadLocationException, IOException {
    HTMLEditorKit kit = new HTMLEditorKit();
    HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
    StringBuffer sb = new StringBuffer();
    // Jsoup parses the value into a full document, which is wrapped once more in html and body
    // tags. A null value becomes an empty document.
    String valueStr = ("<html><body>" + Jsoup.parse((value != null) ? value.toString() : "").toString() + "</body></html>").toString();
    System.out.println("here " + Jsoup.parse((value != null) ? value.toString() : "").toString());
    List<String> picPaths = new ArrayList<String>();
    int i = 1;
    org.jsoup.nodes.Document docHtml = Jsoup.parse(valueStr);
    // Tables are rendered to images and placed over the cell instead of the text
    while (docHtml.select("table").first() != null) {
      // Each pass takes the first remaining table and removes it at the end, so the loop ends once
      // no table is left. A nested table goes with its outer table.
      Element tableElement = docHtml.select("table").first();
      // Images, objects and background attributes are stripped before rendering, so the label
      // draws only text and table structure.
      tableElement.select("img, object").remove();
      tableElement.select("[background]").removeAttr("background");
      String tablePart = tableElement.toString();
      String fullTablePart = "<html><body>" + tablePart + "</body></html>";
      // JLabel renders the HTML. Sized to its preferred size, it is painted onto an ARGB image
      // over a white fill. A table whose preferred width or height is zero makes the BufferedImage
      // constructor throw IllegalArgumentException.
      JLabel label = new JLabel(fullTablePart);
      label.setSize((int) label.getPreferredSize().getWidth(), (int) label.getPreferredSize().getHeight());

      BufferedImage image = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics g = image.getGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, label.getWidth(), label.getHeight());
      label.paint(g);
      label.revalidate();
      label.repaint();
      g.dispose();
      // Each image goes to its own temporary file, deleted once read back below. The bytes are
      // PNG despite the extension, and the workbook registers them as PNG.
      File file1 = File.createTempFile("html", ".jpg");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(image, "png", baos);
      byte[] bytes = baos.toByteArray();
      FileUtils.writeByteArrayToFile(file1, bytes);
      picPaths.add(file1.getPath());
      tableElement.remove();
      i++;
    }

    valueStr = docHtml.toString();
    // Each saved picture is added to the workbook and its temporary file deleted. The picture is
    // anchored at the cell's top-left corner, and resize() gives it its native size. Several
    // tables in one value are therefore drawn at the same anchor.
    for (String picPath : picPaths) {
      InputStream htmlTableImg = new FileInputStream(picPath);
      byte[] bytes = IOUtils.toByteArray(htmlTableImg);
      int htmlTablePic = sheet.getWorkbook().addPicture(bytes, Workbook.PICTURE_TYPE_PNG);
      htmlTableImg.close();
      new File(picPath).delete();
      // createDrawingPatriarch returns the sheet's existing drawing when there is one, so pictures
      // from different cells share it.
      XSSFDrawing drawing = sheet.createDrawingPatriarch();
      XSSFClientAnchor anch = new XSSFClientAnchor();
      anch.setCol1(cell.getColumnIndex());
      anch.setRow1(cell.getRowIndex());
      XSSFPicture createdPic = drawing.createPicture(anch, htmlTablePic);
      createdPic.resize();
    }
    // The HTML left after table removal is appended to the Swing document. The offsets read below
    // refer to this document's text.
    kit.insertHTML(doc, doc.getLength(), (valueStr != null) ? valueStr : "", 0, 0, null);
    int lines = 0;
    int lastPos = -1;

    // First pass: walks the paragraph elements in order and appends the text of every leaf
    // fragment. An extra "\n" is added before each paragraph after the first. Each step jumps to
    // the paragraph containing lastPos + 1, and the walk stops once a paragraph ends at or past
    // the document length.
    while (lastPos < doc.getLength()) {
      if (lines > 0) {
        sb.append("\n");
      }

      javax.swing.text.Element line = doc.getParagraphElement(lastPos + 1);
      lastPos = line.getEndOffset();
      for (int elIdx = 0; elIdx < line.getElementCount(); elIdx++) {
        javax.swing.text.Element frag = line.getElement(elIdx);
        String subtext = doc.getText(frag.getStartOffset(), frag.getEndOffset() - frag.getStartOffset());
        sb.append(subtext);
      }
      lines++;
    }
    // The rich string's plain text is fixed here; the second pass only applies fonts to ranges of
    // it.
    CreationHelper ch = sheet.getWorkbook().getCreationHelper();
    RichTextString rt = ch.createRichTextString(sb.toString());

    // Second pass: repeats the walk to style fragments. One extra "\n" precedes every paragraph
    // after the first, so a fragment in paragraph k sits k characters later in the string than in
    // the Swing document. If paragraph 1 spans document offsets 3 to 6, its text is at 4 to 7.
    // Blank fragments and the whole first paragraph keep the cell's default font.
    lines = 0;
    lastPos = -1;
    while (lastPos < doc.getLength()) {
      javax.swing.text.Element line = doc.getParagraphElement(lastPos + 1);
      lastPos = line.getEndOffset();
      for (int elIdx = 0; elIdx < line.getElementCount(); elIdx++) {
        javax.swing.text.Element frag = line.getElement(elIdx);
        String subtext = doc.getText(frag.getStartOffset(), frag.getEndOffset() - frag.getStartOffset());
        if (!subtext.isBlank() && lines != 0) {
          org.apache.poi.ss.usermodel.Font font = ExportStylesGenerator.getFontFromFragment(sheet.getWorkbook(), frag);
          rt.applyFont(frag.getStartOffset() + lines, frag.getEndOffset() + lines, font);
        }
      }
      lines++;
    }
    return rt;
  }

  /**
   * generateMergedCels.
   *
   * @param sheet .
   * @param fusionCellsColNb .
   * @param fusionCellsRowNb .
   * @param row .
   * @param columnCount .
   */
  public void generateMergedCels(XSSFSheet sheet, int fusionCellsColNb, int fusionCellsRowNb, Row row, int columnCount) {
    // Merges either a horizontal run of fusionCellsColNb cells or a vertical run of
    // fusionCellsRowNb cells starting at this cell. When both counts exceed 1, two separate
    // regions are added. Borders are set on a region before it is registered.
    if (fusionCellsColNb > 1) {
      CellRangeAddress region = new CellRangeAddress(row.getRowNum(), row.getRowNum(), columnCount, columnCount + fusionCellsColNb - 1);
      ExportStylesGenerator.setBordersToMergedRegion(region, sheet);
      sheet.addMergedRegion(region);
    }

    // For a cell in row 5 with fusionCellsRowNb 3, the region covers rows 5 to 7 of this column.
    // addMergedRegion throws IllegalStateException when the region overlaps one already on the
    // sheet. Here that exception is ignored, so the earlier region stays and the call goes on; the
    // horizontal branch has no such catch.
    if (fusionCellsRowNb > 1) {
      System.out.println(row.getRowNum());
      System.out.println(row.getRowNum() + fusionCellsRowNb - 1);
      CellRangeAddress region = new CellRangeAddress(row.getRowNum(), row.getRowNum() + fusionCellsRowNb - 1, columnCount, columnCount);
      ExportStylesGenerator.setBordersToMergedRegion(region, sheet);
      try {
        sheet.addMergedRegion(region);
      } catch (IllegalStateException e) {

      }

    }
  }

  /**
   * fillCell.
   * @param sheet .
   * @param rowCount .
   * @param columnCount .
   * @param value .
   */
  public void fillCell(XSSFSheet sheet, int rowCount, int columnCount, String value) {
    // Overwrites the text of an existing cell. POI's getRow and getCell return null for a row or
    // cell not yet created, so the target must already exist.
    Row row = sheet.getRow(rowCount);
    Cell cell = row.getCell(columnCount);
    cell.setCellValue(value);
  }

  /**
   * exportUsingDocx4j.
   * @param xhtml .
   * @throws Docx4JException .
   * @throws UnsupportedEncodingException .
   */
  public String exportUsingDocx4j(String xhtml) throws Docx4JException, UnsupportedEncodingException {
    // Converts XHTML to a .docx file with docx4j and returns its path for the caller to read back
    // and delete. The Arial font mapping is registered through a static method of the importer
    // class each time this runs.
    RFonts arialRFonts = Context.getWmlObjectFactory().createRFonts();
    arialRFonts.setAscii("Arial");
    arialRFonts.setHAnsi("Arial");
    XHTMLImporterImpl.addFontMapping("Arial", arialRFonts);
    WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.createPackage();
    XHTMLImporter importer = new XHTMLImporterImpl(wordMLPackage);
    wordMLPackage.getMainDocumentPart().getContent().addAll(importer.convert(xhtml, null));
    // The file name is fixed under the JVM working directory, so every call overwrites the
    // previous output at that path.
    String filePath = System.getProperty("user.dir") + "/OUT_from_XHTML.docx";
    File returnedFile = new File(filePath);
    wordMLPackage.save(returnedFile);
    return filePath;
  }

  /**
   * addTextToDoc.
   *
   * @param description .
   * @param textObj .
   * @param returnToNewLine .
   */
  public void addTextToDoc(XWPFTableCell tableCell, XWPFParagraph description, Object textObj, boolean returnToNewLine, boolean isBold,
      boolean withBackgroundColor, String customFontColor, boolean isRichText, Boolean withPoiForRichText)
      throws IOException, Docx4JException, XmlException {
    // Writes one value into Word by one of three paths. Plain text becomes a single styled run.
    // Rich text goes through addRichTextToDoc when withPoiForRichText is true, or through a docx4j
    // conversion otherwise. withPoiForRichText is unboxed only on the rich-text path, where null
    // throws NullPointerException.
    if (isRichText) {
      if (withPoiForRichText) {
        // The value is wrapped in an XHTML 1.0 Strict document with a UTF-8 meta tag. Jsoup then
        // reparses it before the Swing conversion.
        String htmlEntities = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\r\n"
            + "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
        String xhtml = htmlEntities + "<html><head><meta charset=\"utf-8\" /></head><body>"
            + ((textObj != null) ? textObj.toString() : "")
            + "</body></html>";
        addRichTextToDoc(description, Jsoup.parse((xhtml != null) ? xhtml.toString() : "").toString());
      } else {
        String htmlEntities = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\r\n"
            + "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
        String xhtml = htmlEntities + "<html><head><meta charset=\"utf-8\" /></head><body>"
            + ((textObj != null) ? textObj.toString() : "")
            + "</body></html>";

        // On the docx4j path, every img is replaced by a paragraph reading "Image: " followed by
        // its absolute src URL. absUrl yields an empty string when the source cannot be resolved
        // against a base URI.
        Document doc = Jsoup.parse(xhtml);

        while (doc.select("img").first() != null) {
          Element imageElement = doc.select("img").first();
          String imageURL = imageElement.absUrl("src");
          Element link = new Element("p").text("Image: " + imageURL);
          imageElement.after(link);
          imageElement.remove();
        }
        xhtml = doc.toString();
        // HtmlCleaner turns the jsoup output into well-formed markup before it reaches the docx4j
        // XHTML importer.
        CleanerProperties props = new CleanerProperties();
        TagNode tagNode = new HtmlCleaner(props).clean(xhtml);

        // The converted file is read back with POI. Its document XML is parsed as a paragraph and
        // written into a new run in a new paragraph of tableCell, while the description paragraph
        // passed in stays empty on this path. The temporary .docx is deleted afterwards.
        String filePath = exportUsingDocx4j(new PrettyHtmlSerializer(props).getAsString(tagNode));
        FileInputStream fis = new FileInputStream(filePath);
        XWPFDocument document = new XWPFDocument(fis);
        String docStr = document.getDocument().toString();
        CTR tableCellBody = tableCell.addParagraph().createRun().getCTR();
        CTP makeBody = CTP.Factory.parse(docStr);
        tableCellBody.set(makeBody);
        document.close();
        new File(filePath).delete();
      }

    } else {
      // The plain path uses one run colored from customFontColor with any "#" removed, or black
      // when no color is given, in 12-point Montserrat.
      XWPFRun textLine = description.createRun();

      if (customFontColor != null && customFontColor.isEmpty() == false) {
        textLine.setColor(customFontColor.replace("#", ""));
      } else {
        textLine.setColor("000000");
      }
      textLine.setFontFamily("Montserrat");
      textLine.setFontSize(12);
      textLine.setBold(isBold);
      String text = (textObj != null) ? textObj.toString() : "";
      // "/n" markers split the text, and each part goes into its own text slot followed by a
      // break. "a/nb" renders as a, break, b, break, with a break after the last part too. Text
      // that starts with the marker, as the linked-value helpers produce, begins with an empty
      // line.
      if (text.contains("/n")) {
        int i = 0;
        for (String textPart : text.toString().split("/n")) {
          textLine.setText(textPart, i);
          textLine.addBreak();
          i++;
        }
      } else {
        textLine.setText("" + text);
      }

      // returnToNewLine adds one carriage return after all the text.
      if (returnToNewLine)
        textLine.addCarriageReturn();
    }
  }

  /**
   * Renders HTML into runs of the given paragraph via a Swing HTMLDocument, one run per leaf
   * fragment. Each run starts as 12-point Montserrat, then setRichTextRunFont applies that
   * fragment's attributes. An empty run with a break follows each Swing paragraph. On any caught
   * exception, the stack trace is printed and the runs added so far remain.
   */
  private void addRichTextToDoc(XWPFParagraph description, Object value) {
    HTMLEditorKit kit = new HTMLEditorKit();
    HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
    try {
      kit.insertHTML(doc, doc.getLength(), (value != null) ? value.toString() : "", 0, 0, null);
      int lastPos = -1;
      while (lastPos < doc.getLength()) {
        javax.swing.text.Element line = doc.getParagraphElement(lastPos + 1);
        System.out.println("el > " + line.getName());
        lastPos = line.getEndOffset();
        for (int elIdx = 0; elIdx < line.getElementCount(); elIdx++) {
          javax.swing.text.Element frag = line.getElement(elIdx);
          XWPFRun textLine = description.createRun();

          String subtext = doc.getText(frag.getStartOffset(), frag.getEndOffset() - frag.getStartOffset());
          // "/n" markers inside a fragment become carriage returns between the parts, with one
          // after the last part as well.
          if (subtext.contains("/n")) {
            int i = 0;
            for (String textPart : subtext.split("/n")) {
              textLine.setText(textPart, i);
              textLine.addCarriageReturn();
              i++;
            }
          } else {
            textLine.setText(subtext);
          }

          textLine.setFontFamily("Montserrat");
          textLine.setFontSize(12);
          ExportStylesGenerator.setRichTextRunFont(textLine, frag);
        }
        XWPFRun emptyLine = description.createRun();
        emptyLine.addBreak();
      }

    } catch (NoSuchFieldException | IllegalAccessException e) {
      e.printStackTrace();
    } catch (BadLocationException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (URISyntaxException e) {
      e.printStackTrace();
    } catch (InvalidFormatException e) {
      e.printStackTrace();
    }
  }

  /**
   * addTableTitleToDoc.
   * @param doc
   * @param text
   */
  public void addTableTitleToDoc(XWPFDocument doc, String text, boolean returnToNewLine) {
    // Adds a left-aligned paragraph in 14-point Montserrat, color 1D84C6. Called with empty text,
    // it only adds spacing, as after a single-topic table.
    XWPFParagraph paragraph = doc.createParagraph();
    paragraph.setAlignment(ParagraphAlignment.LEFT);

    XWPFRun textLine = paragraph.createRun();
    if (returnToNewLine) {
      textLine.addCarriageReturn();
    }

    textLine.setText(text);
    textLine.setColor("1D84C6");
    textLine.setFontFamily("Montserrat");
    textLine.setFontSize(14);
  }

  /**
   * addHeadingToDoc.
   *
   * @param doc .
   * @param text .
   * @param returnToNewLine .
   */
  public void addHeadingToDoc(XWPFDocument doc, String text, boolean returnToNewLine, int titleLevel) {
    try {
      // The template is loaded from the classpath on every call, and its style definitions replace
      // the document's. Styles named "Titre" plus the level, such as "Titre2" for level 2, must
      // exist in that template. An IOException or XmlException is printed, and no heading is
      // added.
      XWPFDocument template = new XWPFDocument(getClass().getClassLoader().getResourceAsStream("export-templates/wordEmptyTemplate.docx"));
      XWPFStyles newStyles = doc.createStyles();
      newStyles.setStyles(template.getStyle());

      XWPFParagraph paragraph = doc.createParagraph();
      paragraph.setAlignment(ParagraphAlignment.LEFT);
      paragraph.setStyle("Titre" + titleLevel);

      XWPFRun textLine = paragraph.createRun();
      if (returnToNewLine)
        textLine.addCarriageReturn();

      textLine.setText(text);
      textLine.setStyle("Titre" + titleLevel);
    } catch (IOException | XmlException e) {
      e.printStackTrace();
    }
  }

  /**
   * addTableSecondTitleToDoc.
   * @param doc .
   * @param title .
   */
  public void addTableSecondTitleToDoc(XWPFDocument doc, String title) {
    // Adds a sub-title paragraph: a carriage return, then the text in 12-point Montserrat, color
    // 114A83.
    XWPFParagraph paragraph = doc.createParagraph();
    paragraph.setAlignment(ParagraphAlignment.LEFT);
    XWPFRun textLine = paragraph.createRun();
    textLine.addCarriageReturn();
    textLine.setText(title);
    textLine.setColor("114A83");
    textLine.setFontFamily("Montserrat");
    textLine.setFontSize(12);

  }

  /**
   * addTableThirdTitleToDoc.
   *
   * @param doc .
   * @param title .
   */
  public void addTableThirdTitleToDoc(XWPFDocument doc, String title) {
    // Same layout as the second-level title, with the text in black.
    XWPFParagraph paragraph = doc.createParagraph();
    paragraph.setAlignment(ParagraphAlignment.LEFT);
    XWPFRun textLine = paragraph.createRun();
    textLine.addCarriageReturn();
    textLine.setText(title);
    textLine.setColor("000000");
    textLine.setFontFamily("Montserrat");
    textLine.setFontSize(12);
  }

  /**
   * addTopicsTableToDoc.
   *
   * @param document .
   * @param data .
   * @param connectedUser .
   * @param withPoiForRichText .
   * @throws Exception .
   */
  public int addTopicsTableToDoc(
      XWPFDocument document,
      Pair<List<String>, List<Topic>> data,
      User connectedUser,
      String licenseType,
      String machineId,
      Boolean withPoiForRichText,
      TopicExportStatus status,
      int totalTopicsNb,
      int exportedCount) throws Exception {
    // A new POI table starts with one row holding one cell. createDocTableHeaders fills that row,
    // and each topic adds rows below it.
    XWPFTable table = document.createTable();
    ExportStylesGenerator.setTableStyles(table);
    ExportStylesGenerator.setTableAlign(table, ParagraphAlignment.CENTER);
    // Word Headers values
    createDocTableHeaders(document, table, data.getKey(), connectedUser);

    // rowTopicCount counts table rows. addDocTopicsTableRow returns the last row it used, which
    // can be several rows on for multi-step scripts, and the increment moves past it.
    int rowTopicCount = 1;
    for (Topic topic : data.getValue()) {
      rowTopicCount = addDocTopicsTableRow(document, table, topic, data.getKey(), connectedUser, rowTopicCount, licenseType, machineId, withPoiForRichText);
      rowTopicCount++;
      // Progress is updated once per topic. The count returned here lets the caller carry the
      // running total into later calls.
      exportedCount = saveExportTopicsNb(totalTopicsNb, exportedCount, status);
    }
    return exportedCount;
  }

  /**
   * saveExportTopicsNb.
   *
   * @param totalTopicsNb .
   * @param count .
   * @param status .
   * @return .
   */
  public int saveExportTopicsNb(int totalTopicsNb, int count, TopicExportStatus status) {
    // Updates the export progress on status and returns count plus one; the count passed in is
    // compared before the increment. For 10 topics or fewer, the number is saved only when count
    // equals the total. For more topics, nothing happens below 10. At the total, the number is set
    // on status but not saved here. Otherwise count is rounded down to a multiple of 10 and saved
    // when it differs from the stored number. With a total of 25, count 17 stores 10, count 20
    // stores 20, and count 21 saves nothing.
    System.out.println("total " + totalTopicsNb + " / " + count);
    if (totalTopicsNb <= 10) {
      System.out.println("<10");
      if (count == totalTopicsNb) {
        status.setExportedTopicsNumber(count);
        topicExportStatusRepository.save(status);
      }
      count++;
    } else {
      if (count >= 10) {
        System.out.println(count / 10 * 10);
        if (count == totalTopicsNb) {
          status.setExportedTopicsNumber(count);
        } else if (status.getExportedTopicsNumber() != count / 10 * 10) {
          status.setExportedTopicsNumber(count / 10 * 10);
          topicExportStatusRepository.save(status);
        }
      }
      count++;
    }
    return count;
  }

  /**
   * addOneTopicTableToDoc.
   *
   * @param document .
   * @param fields .
   * @param topic .
   * @param connectedUser .
   * @param withPoiForRichText .
   * @throws Exception .
   */
  public void addOneTopicTableToDoc(XWPFDocument document, List<String> fields, Topic topic, User connectedUser, String licenseType,
      String machineId, Boolean withPoiForRichText) throws Exception {
    // Lays out one topic as a two-column table: column 0 holds field labels, column 1 the values,
    // one row per field. Headers and values are written by two separate loops over the same field
    // list, so row positions must stay aligned. The "testScript" row is removed during value
    // writing, and the script, if selected and present, follows in a table of its own.
    XWPFTable table = document.createTable();
    ExportStylesGenerator.setTableStyles(table);
    // Word Headers values
    createOneTopicDocTableHeaders(
        document,
        table,
        fields,
        connectedUser);

    addDocOneTopicTableRow(
        document,
        table,
        topic,
        fields,
        connectedUser,
        licenseType,
        machineId,
        withPoiForRichText);

    // The script is looked up here and twice more inside this block.
    if (fields.contains("testScript") && topicTestScriptService.getTestScriptByTopic(topic) != null) {
      addTableThirdTitleToDoc(document, messageSource.getMessage("testScript", null, new Locale(connectedUser.getLanguage().getCode())));
      XWPFTable testScriptTable = document.createTable();
      ExportStylesGenerator.setTableStyles(testScriptTable);
      ExportStylesGenerator.setTableAlign(testScriptTable, ParagraphAlignment.CENTER);

      // Word Test script Headers values
      String scriptType = topicTestScriptService.getTestScriptByTopic(topic).getScriptType();
      // scriptType selects both the header layout and the row layout of the script table.
      createDocTestScriptTableHeaders(
          document,
          testScriptTable,
          scriptType,
          connectedUser);

      addDocTestScriptTableRow(
          document,
          testScriptTable,
          topicTestScriptService.getTestScriptByTopic(topic),
          scriptType,
          connectedUser,
          1,
          withPoiForRichText);
    }
    addTableTitleToDoc(document, "", false);
  }

  /**
   * createDocTableHeaders.
   *
   * @param table .
   * @param connectedUser .
   */
  private void createDocTableHeaders(XWPFDocument document, XWPFTable table, List<String> topicFields, User connectedUser) {
    // Fills the table's first row from left to right. createDocTableCell reuses the initial cell
    // for row 0, column 0 and appends a new cell otherwise. Cells therefore appear in call order,
    // and the column numbers passed for the test-script headers only matter for that first-cell
    // check.
    XWPFTableRow tableRowOne = table.getRow(0);
    int columnCount = 0;
    for (String field : topicFields) {
      switch (field) {
        case "key":
          createDocTableCell(tableRowOne, 0, columnCount, "ID", true, false, null);
          break;
        case "version":
          createDocTableCell(tableRowOne, 0, columnCount, "Version", true, false, null);
          break;
        case "linkedTestCases":
          createDocTableCell(
              tableRowOne,
              0,
              columnCount,
              messageSource.getMessage("linkedTestCases", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          break;
        case "linkedTickets":
          createDocTableCell(
              tableRowOne,
              0,
              columnCount,
              messageSource.getMessage("linkedTickets", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          break;
        case "linkedRequirements":
          createDocTableCell(
              tableRowOne,
              0,
              columnCount,
              messageSource.getMessage("linkedRequirements", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          break;
        case "linkedJiraIssues":
          createDocTableCell(
              tableRowOne,
              0,
              columnCount,
              messageSource.getMessage("linkedJiraIssues", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          break;
        case "linkedAzureWorkItems":
          createDocTableCell(
              tableRowOne,
              0,
              columnCount,
              messageSource.getMessage("linkedAzureWorkItems", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          break;
        // The eight script headers are appended in this order whatever their enum offsets are.
        // Unlike the Excel header, columnCount here grows by only one for the whole block.
        case "testScript":
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(),
              messageSource.getMessage("testScriptStepNumber", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DESCRIPTION.getColumnNumber(),
              messageSource.getMessage("testScriptStepDesc", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DATA.getColumnNumber(),
              messageSource.getMessage("testScriptStepData", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.STEP_BY_STEP_RESULT.getColumnNumber(),
              messageSource.getMessage("testScriptStepExpectedResult", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber(),
              messageSource.getMessage("testScriptGherkinText", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber(),
              messageSource.getMessage("testScriptPlainText", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.ACTIONS_TEXT.getColumnNumber(),
              messageSource.getMessage("testScriptActions", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          createDocTableCell(
              tableRowOne,
              0,
              columnCount + TestScriptExportTableColumns.ACTIONS_RESULT.getColumnNumber(),
              messageSource.getMessage("testScriptStepExpectedResult", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false,
              null);
          break;
        // Same UUID title lookup and language fallback as the Excel header row.
        default:
          String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getLanguage()) != null
              ? topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getLanguage()).getTitle()
              : topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getAccount().getLanguage())
                  .getTitle();
          createDocTableCell(tableRowOne, 0, columnCount, fieldTitle, true, false, null);
          break;
      }
      columnCount++;
    }
  }

  /**
   * createDocTestScriptTableHeaders.
   *
   * @param document .
   * @param table .
   * @param scriptType .
   * @param connectedUser .
   */
  private void createDocTestScriptTableHeaders(XWPFDocument document, XWPFTable table, String scriptType, User connectedUser) {
    // Header row for a stand-alone script table, one layout per type. Gherkin and plain text get
    // one column; one-rich-step gets actions and expected result; step-by-step gets number,
    // description, data and expected result. The type name is upper-cased before valueOf.
    int columnCount = 0;
    XWPFTableRow tableRowOne = table.getRow(0);
    switch (TopicTestScripts.valueOf(scriptType.toUpperCase())) {
      case GHERKIN:
        createDocTableCell(
            tableRowOne,
            0,
            0,
            messageSource.getMessage("testScriptGherkinText", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        break;
      case PLAIN_TEXT:
        createDocTableCell(
            tableRowOne,
            0,
            0,
            messageSource.getMessage("testScriptPlainText", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        break;
      case ONE_RICH_STEP:
        createDocTableCell(
            tableRowOne,
            0,
            0,
            messageSource.getMessage("testScriptActions", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        createDocTableCell(
            tableRowOne,
            0,
            1,
            messageSource.getMessage("testScriptStepExpectedResult", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        break;
      case STEP_BY_STEP:
        createDocTableCell(
            tableRowOne,
            0,
            columnCount + TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(),
            messageSource.getMessage("testScriptStepNumber", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        createDocTableCell(
            tableRowOne,
            0,
            columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DESCRIPTION.getColumnNumber(),
            messageSource.getMessage("testScriptStepDesc", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        createDocTableCell(
            tableRowOne,
            0,
            columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DATA.getColumnNumber(),
            messageSource.getMessage("testScriptStepData", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        createDocTableCell(
            tableRowOne,
            0,
            columnCount + TestScriptExportTableColumns.STEP_BY_STEP_RESULT.getColumnNumber(),
            messageSource.getMessage("testScriptStepExpectedResult", null, new Locale(connectedUser.getLanguage().getCode())),
            true,
            false,
            null);
        break;
      default:
        break;
    }
  }

  /**
   * createOneTopicDocTableHeaders.
   *
   * @param document .
   * @param table .
   * @param topicFields .
   * @param connectedUser .
   */
  private void createOneTopicDocTableHeaders(XWPFDocument document, XWPFTable table, List<String> topicFields, User connectedUser) {
    // Writes one label row per field into column 0. The table's initial row takes the first field,
    // and a new row is created for each later field.
    int rowCount = 0;
    XWPFTableRow tableRow = table.getRow(rowCount);
    for (String field : topicFields) {
      if (rowCount != 0) {
        tableRow = table.createRow();
      }
      switch (field) {
        case "key":
          createDocOneTopicTableCell(tableRow, rowCount, 0, "ID", true, false);
          break;
        case "version":
          createDocOneTopicTableCell(tableRow, rowCount, 0, "Version", true, false);
          break;
        case "linkedTestCases":
          createDocOneTopicTableCell(
              tableRow,
              rowCount,
              0,
              messageSource.getMessage("linkedTestCases", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false);
          break;
        case "linkedTickets":
          createDocOneTopicTableCell(
              tableRow,
              rowCount,
              0,
              messageSource.getMessage("linkedTickets", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false);
          break;
        case "linkedRequirements":
          createDocOneTopicTableCell(
              tableRow,
              rowCount,
              0,
              messageSource.getMessage("linkedRequirements", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false);
          break;
        case "linkedJiraIssues":
          createDocOneTopicTableCell(
              tableRow,
              rowCount,
              0,
              messageSource.getMessage("linkedJiraIssues", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false);
          break;
        case "linkedAzureWorkItems":
          createDocOneTopicTableCell(
              tableRow,
              rowCount,
              0,
              messageSource.getMessage("linkedAzureWorkItems", null, new Locale(connectedUser.getLanguage().getCode())),
              true,
              false);
          break;
        // The "testScript" row gets no label. addDocOneTopicTableRow deletes it when it reaches
        // the same position.
        case "testScript":
          break;
        default:
          String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getLanguage()) != null
              ? topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getLanguage()).getTitle()
              : topicFieldService.getTitleByFieldIdAndLanguage(UUID.fromString(field), connectedUser.getAccount().getLanguage())
                  .getTitle();
          createDocOneTopicTableCell(tableRow, rowCount, 0, fieldTitle, true, false);
          break;

      }
      rowCount++;
    }
  }

  /**
   * addDocTopicsTableRow.
   *
   * @param document .
   * @param table .
   * @param topic .
   * @param connectedUser .
   * @param rowTopicCount .
   * @param withPoiForRichText .
   * @return .
   * @throws Exception .
   */
  public int addDocTopicsTableRow(XWPFDocument document, XWPFTable table, Topic topic, List<String> topicFields, User connectedUser,
      int rowTopicCount, String licenseType, String machineId, Boolean withPoiForRichText) throws Exception {
    // Appends one row per topic and writes each field's value in the same order as
    // createDocTableHeaders. The linked-value helpers run with isWord true, so multiple items are
    // separated by the "/n" marker.
    XWPFTableRow tableRow = table.createRow();
    int columnCount = 0;
    for (String field : topicFields) {
      switch (field) {
        case "key":
          fillDocTableCell(tableRow, columnCount, topic.getKey(), null, false, withPoiForRichText);
          break;
        case "version":
          fillDocTableCell(tableRow, columnCount, topic.getVersion(), null, false, withPoiForRichText);
          break;
        case "linkedTestCases":
          fillDocTableCell(tableRow, columnCount, getLinkedTestCasesValue(topic, true, licenseType, machineId), null, false, withPoiForRichText);
          break;
        case "linkedRequirements":
          fillDocTableCell(tableRow, columnCount, getLinkedRequirementsValue(topic, true, licenseType, machineId), null, false,
              withPoiForRichText);
          break;
        case "linkedTickets":
          fillDocTableCell(tableRow, columnCount, getLinkedTicketsValue(topic, true, licenseType, machineId), null, false, withPoiForRichText);
          break;
        case "linkedJiraIssues":
          fillDocTableCell(tableRow, columnCount, getLinkedJiraIssuesValue(topic, connectedUser, true), null, false, withPoiForRichText);
          break;
        case "linkedAzureWorkItems":
          fillDocTableCell(tableRow, columnCount, getLinkedAzureWorkItemsValue(topic, connectedUser, true), null, false, withPoiForRichText);
          break;
        case "testScript":
          // fillTestScriptDocColumns may append rows for later steps and returns the updated
          // count. Fields after the script still go into this first row.
          rowTopicCount = fillTestScriptDocColumns(tableRow, columnCount, rowTopicCount, topic, withPoiForRichText);
          columnCount += TestScriptExportTableColumns.TOTAL_COLUMNS.getColumnNumber() - 1;
          break;
        default:
          String fieldValue = getTopicFieldValueToInsert(field, topic, connectedUser);
          TopicField topicField = topicFieldService.get(UUID.fromString(field));
          // A status value passes its first status color to the cell as the font color;
          // addTextToDoc strips a leading "#".
          if (TopicFieldTypes.STATUS_LIST.name().equalsIgnoreCase(topicField.getFieldType().getName())) {
            String statusColor = topicService.getFieldValues(topic, topicField).stream()
                .map(i -> i.getTopicFieldStatusListValue().getTopicFieldStatus().getColor()).findFirst().orElse(null);
            fillDocTableCell(tableRow, columnCount, fieldValue, statusColor, false, withPoiForRichText);
          } else {
            fillDocTableCell(
                tableRow,
                columnCount,
                fieldValue,
                null,
                topicField.getFieldType().getName().contains("RICH") || topicField.getFieldType().getName().contains("ACTIVITY_COMMENT"),
                withPoiForRichText);
          }
          break;
      }
      columnCount++;
    }
    return rowTopicCount;
  }

  /**
   * addDocTestScriptTableRow.
   * @param document .
   * @param table .
   * @param topicTestScript .
   * @param scriptType .
   * @param connectedUser .
   * @param rowTopicCount .
   * @param withPoiForRichText .
   * @return .
   */
  public int addDocTestScriptTableRow(XWPFDocument document, XWPFTable table, TopicTestScript topicTestScript, String scriptType, User connectedUser,
      int rowTopicCount, Boolean withPoiForRichText) {
    // Writes the script body below its header row at fixed columns 0 to 3, matching
    // createDocTestScriptTableHeaders. valueOf gets the stored type name without upper-casing. The
    // returned count is rowTopicCount plus one for each step after the first.
    XWPFTableRow tableRow = table.createRow();
    System.out.println("SCRIPT");
    switch (TopicTestScripts.valueOf(scriptType)) {
      // Gherkin text goes through parseGherkinTextForWord and is written as plain text, so its
      // "/n" markers become breaks.
      case GHERKIN:
        fillDocTableCell(
            tableRow,
            0,
            parseGherkinTextForWord(topicTestScript.getTopicTestScriptSteps().get(0).getGherkinText()),
            null,
            false,
            withPoiForRichText);
        break;
      case PLAIN_TEXT:
        fillDocTableCell(
            tableRow,
            0,
            topicTestScript.getTopicTestScriptSteps().get(0).getPlainText(),
            null,
            true,
            withPoiForRichText);
        break;
      case ONE_RICH_STEP:
        fillDocTableCell(
            tableRow,
            0,
            topicTestScript.getTopicTestScriptSteps().get(0).getPlainText(),
            null,
            true,
            withPoiForRichText);
        fillDocTableCell(
            tableRow,
            1,
            topicTestScript.getTopicTestScriptSteps().get(0).getExpectedResult(),
            null,
            true,
            withPoiForRichText);
        break;
      case STEP_BY_STEP:
      default:
        int rowStep = 1;
        // Each step after the first gets a new row appended to the same table.
        for (TopicTestScriptStep step : topicTestScript.getTopicTestScriptSteps()) {
          if (rowStep != 1) {
            rowTopicCount++;
            tableRow = tableRow.getTable().createRow();
          }
          fillDocTableCell(tableRow, 0, rowStep, null, false, withPoiForRichText);
          fillDocTableCell(tableRow, 1, step.getDescription(), null, true, withPoiForRichText);
          fillDocTableCell(tableRow, 2, step.getData(), null, true, withPoiForRichText);
          fillDocTableCell(tableRow, 3, step.getExpectedResult(), null, true, withPoiForRichText);
          rowStep++;
        }
        break;
    }
    return rowTopicCount;
  }

  /**
   * addDocOneTopicTableRow.
   * @param document .
   * @param table .
   * @param topic .
   * @param topicFields .
   * @param connectedUser .
   * @param withPoiForRichText .
   * @throws Exception .
   */
  public void addDocOneTopicTableRow(XWPFDocument document, XWPFTable table, Topic topic, List<String> topicFields, User connectedUser,
      String licenseType, String machineId, Boolean withPoiForRichText)
      throws Exception {
    // Writes values into column 1 of the rows created by createOneTopicDocTableHeaders. row tracks
    // the table row for the current field, so the field order must match the header pass.
    int row = 0;
    int columnCount = 1;
    for (String field : topicFields) {
      XWPFTableRow tableRow = table.getRow(row);
      switch (field) {
        case "key":
          fillDocTableCell(tableRow, columnCount, topic.getKey(), null, false, withPoiForRichText);
          break;
        case "version":
          fillDocTableCell(tableRow, columnCount, topic.getVersion(), null, false, withPoiForRichText);
          break;
        case "linkedTestCases":
          fillDocTableCell(tableRow, columnCount, getLinkedTestCasesValue(
              topic,
              true,
              licenseType,
              machineId),
              null,
              false,
              withPoiForRichText);
          break;
        case "linkedRequirements":
          fillDocTableCell(tableRow, columnCount, getLinkedRequirementsValue(
              topic,
              true,
              licenseType,
              machineId),
              null,
              false,
              withPoiForRichText);
          break;
        case "linkedTickets":
          fillDocTableCell(tableRow, columnCount, getLinkedTicketsValue(
              topic,
              true,
              licenseType,
              machineId),
              null,
              false,
              withPoiForRichText);
          break;
        case "linkedJiraIssues":
          fillDocTableCell(tableRow, columnCount, getLinkedJiraIssuesValue(
              topic,
              connectedUser,
              true),
              null,
              false,
              withPoiForRichText);
          break;
        case "linkedAzureWorkItems":
          fillDocTableCell(tableRow, columnCount, getLinkedAzureWorkItemsValue(
              topic,
              connectedUser,
              true),
              null,
              false,
              withPoiForRichText);
          break;
        case "testScript":
          // The test script gets its own table, so its row is dropped here
          table.removeRow(row);
          // Decrementing cancels the increment below, so the next field writes into the row that
          // moved up into this position.
          row--;
          break;
        default:
          String fieldValue = getTopicFieldValueToInsert(field, topic, connectedUser);
          TopicField topicField = topicFieldService.get(UUID.fromString(field));
          if (TopicFieldTypes.STATUS_LIST.name().equalsIgnoreCase(topicField.getFieldType().getName())) {
            String statusColor = topicService.getFieldValues(topic, topicField).stream()
                .map(i -> i.getTopicFieldStatusListValue().getTopicFieldStatus().getColor()).findFirst().orElse(null);
            fillDocTableCell(tableRow, columnCount, fieldValue, statusColor, false, withPoiForRichText);
          } else {
            fillDocTableCell(
                tableRow,
                columnCount,
                fieldValue,
                null,
                topicField.getFieldType().getName().contains("RICH") || topicField.getFieldType().getName().contains("ACTIVITY_COMMENT"),
                withPoiForRichText);
          }
          break;
      }
      row++;
    }
  }

  /**
   * fillTestScriptDocColumns.
   *
   * @param tableRow .
   * @param columnCount .
   * @param rowTopicCount .
   * @param topic .
   * @param withPoiForRichText .
   * @return .
   */
  @SuppressWarnings("ENUM_SWITCH")
  public int fillTestScriptDocColumns(XWPFTableRow tableRow, int columnCount, int rowTopicCount, Topic topic, Boolean withPoiForRichText) {
    // Word counterpart of fillTestScriptExcelColumns, with the same column offsets and blank
    // cells. Continuation rows for later steps are appended with createRow, and cells are written
    // through fillDocTableCell.
    TopicTestScript testScript = topicTestScriptService.getTestScriptByTopic(topic);
    if (testScript != null) {
      switch (TopicTestScripts.valueOf(testScript.getScriptType())) {
        case GHERKIN:
          for (int i = 0; i < TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber(); i++) {
            fillDocTableCell(tableRow, columnCount + i, "", null, false, withPoiForRichText);
          }
          for (int i = TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber() + 1; i < TestScriptExportTableColumns.TOTAL_COLUMNS
              .getColumnNumber(); i++) {
            fillDocTableCell(tableRow, columnCount + i, "", null, false, withPoiForRichText);
          }
          fillDocTableCell(
              tableRow,
              columnCount + TestScriptExportTableColumns.GHERKIN_TEXT.getColumnNumber(),
              parseGherkinTextForWord(testScript.getTopicTestScriptSteps().get(0).getGherkinText()),
              null,
              false,
              withPoiForRichText);
          break;
        case PLAIN_TEXT:
          for (int i = 0; i < TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber(); i++) {
            fillDocTableCell(tableRow, columnCount + i, "", null, false, withPoiForRichText);
          }
          for (int i = TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber() + 1; i < TestScriptExportTableColumns.TOTAL_COLUMNS
              .getColumnNumber(); i++) {
            fillDocTableCell(tableRow, columnCount + i, "", null, false, withPoiForRichText);
          }
          fillDocTableCell(
              tableRow,
              columnCount + TestScriptExportTableColumns.PLAIN_TEXT.getColumnNumber(),
              testScript.getTopicTestScriptSteps().get(0).getPlainText(),
              null,
              true,
              withPoiForRichText);
          break;
        case ONE_RICH_STEP:
          for (int i = 0; i < TestScriptExportTableColumns.ACTIONS_TEXT.getColumnNumber(); i++) {
            fillDocTableCell(tableRow, columnCount + i, "", null, false, withPoiForRichText);
          }
          for (int i = TestScriptExportTableColumns.ACTIONS_RESULT.getColumnNumber() + 1; i < TestScriptExportTableColumns.TOTAL_COLUMNS
              .getColumnNumber(); i++) {
            fillDocTableCell(tableRow, columnCount + i, "", null, false, withPoiForRichText);
          }
          fillDocTableCell(
              tableRow,
              columnCount + TestScriptExportTableColumns.ACTIONS_TEXT.getColumnNumber(),
              testScript.getTopicTestScriptSteps().get(0).getPlainText(),
              null,
              true,
              withPoiForRichText);
          fillDocTableCell(
              tableRow,
              columnCount + TestScriptExportTableColumns.ACTIONS_RESULT.getColumnNumber(),
              testScript.getTopicTestScriptSteps().get(0).getExpectedResult(),
              null,
              true,
              withPoiForRichText);
          break;
        case STEP_BY_STEP:
        default:
          int rowStep = 1;
          for (TopicTestScriptStep step : testScript.getTopicTestScriptSteps()) {
            if (rowStep != 1) {
              rowTopicCount++;
              // The new row is appended at the end of the table, which is directly below the rows
              // written for this topic so far.
              tableRow = tableRow.getTable().createRow();
              for (int i = 0; i < columnCount + TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(); i++) {
                fillDocTableCell(tableRow, i, "", null, false, withPoiForRichText);
              }
            }
            for (int i = columnCount + TestScriptExportTableColumns.STEP_BY_STEP_RESULT.getColumnNumber()
                + 1; i < columnCount + TestScriptExportTableColumns.TOTAL_COLUMNS.getColumnNumber(); i++) {
              fillDocTableCell(tableRow, i, "", null, false, withPoiForRichText);
            }

            fillDocTableCell(tableRow, columnCount + TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(), rowStep, null, false,
                withPoiForRichText);
            fillDocTableCell(
                tableRow,
                columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DESCRIPTION.getColumnNumber(),
                step.getDescription(),
                null,
                true,
                withPoiForRichText);
            fillDocTableCell(tableRow, columnCount + TestScriptExportTableColumns.STEP_BY_STEP_DATA.getColumnNumber(), step.getData(), null,
                true, withPoiForRichText);
            fillDocTableCell(
                tableRow,
                columnCount + TestScriptExportTableColumns.STEP_BY_STEP_RESULT.getColumnNumber(),
                step.getExpectedResult(),
                null,
                true,
                withPoiForRichText);
            rowStep++;
          }
          break;
      }
    } else {
      for (int i = TestScriptExportTableColumns.STEP_BY_STEP_NB.getColumnNumber(); i < TestScriptExportTableColumns.TOTAL_COLUMNS
          .getColumnNumber(); i++) {
        fillDocTableCell(tableRow, columnCount + i, "", null, false, withPoiForRichText);
      }
    }

    columnCount += TestScriptExportTableColumns.TOTAL_COLUMNS.getColumnNumber();
    return rowTopicCount;
  }

  /**
   * fillDocTableCell.
   *
   * @param tableRow .
   * @param colCount .
   * @param value .
   */
  private void fillDocTableCell(XWPFTableRow tableRow, int colCount, Object value, String customFontColor, boolean isRichText,
      Boolean withPoiForRichText) {
    // Writes into an existing cell, or appends one when the row has none at colCount. The cell's
    // first paragraph is removed before a fresh paragraph with zero spacing after is added. Errors
    // from addTextToDoc are printed, leaving the cell with only that paragraph or partial content.
    XWPFTableCell tableCell = tableRow.getCell(colCount);
    if (tableCell == null) {
      tableCell = tableRow.createCell();
    }
    if (!tableCell.getParagraphs().isEmpty())
      tableCell.removeParagraph(0);
    XWPFParagraph cellParag = tableCell.addParagraph();
    cellParag.setSpacingAfter(0);
    tableCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
    try {
      addTextToDoc(tableCell, cellParag, value, false, false, false, customFontColor, isRichText, withPoiForRichText);
    } catch (IOException | Docx4JException | XmlException e) {
      e.printStackTrace();
    }
  }

  /**
   * createDocTableCell.
   *
   * @param tableRow .
   * @param rowCount .
   * @param colCount .
   * @param value .
   * @param isHeader .
   */
  private void createDocTableCell(XWPFTableRow tableRow, int rowCount, int colCount, Object value, boolean isHeader, boolean isRichText,
      Boolean withPoiForRichText) {
    // Writes a header-style cell. Row 0, column 0 reuses the table's initial cell; every other
    // call appends a new cell at the end of the row. Header cells get an "e4f3ff" background fill.
    XWPFTableCell tableCell;
    if (rowCount == 0 && colCount == 0) {
      tableCell = tableRow.getCell(0);
      // The first cell can lose two paragraphs: one here, then another below if any remains.
      tableCell.removeParagraph(0);
    } else {
      tableCell = tableRow.addNewTableCell();
    }
    if (!tableCell.getParagraphs().isEmpty())
      tableCell.removeParagraph(0);

    if (isHeader) {
      tableCell.getCTTc().addNewTcPr().addNewShd().setFill("e4f3ff");
    }
    XWPFParagraph cellParag = tableCell.addParagraph();
    cellParag.setSpacingAfter(0);
    tableCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
    try {
      addTextToDoc(tableCell, cellParag, value, false, false, isHeader, null, isRichText, withPoiForRichText);
    } catch (IOException | Docx4JException | XmlException e) {
      e.printStackTrace();
    }
  }

  /**
   * createDocOneTopicTableCell.
   *
   * @param tableRow .
   * @param rowCount .
   * @param colCount .
   * @param value .
   * @param isHeader .
   */
  private void createDocOneTopicTableCell(XWPFTableRow tableRow, int rowCount, int colCount, Object value, boolean isHeader,
      boolean isRichText) {
    // Writes a label into the row's first cell, set to 30% of the table width, with header shading
    // when isHeader is true.
    XWPFTableCell tableCell = tableRow.getCell(0);
    if (isHeader) {
      tableCell.getCTTc().addNewTcPr().addNewShd().setFill("e4f3ff");
    }
    tableCell.removeParagraph(0);
    tableCell.setWidth("30%");
    XWPFParagraph cellParag = tableCell.addParagraph();
    cellParag.setSpacingAfter(0);
    tableCell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
    try {
      addTextToDoc(tableCell, cellParag, value, false, false, isHeader, null, isRichText, true);
    } catch (IOException | Docx4JException | XmlException e) {
      e.printStackTrace();
    }
  }

  /**
   * createTRExcelTableHeaders.
   *
   * @param testRunTestCaseFields .
   * @param rowTopicCount .
   * @param wb .
   * @param sheet .
   * @param connectedUser .
   * @return .
   */
  public int createTRExcelTableHeaders(List<String> testRunTestCaseFields, int rowTopicCount, XSSFWorkbook wb, XSSFSheet sheet,
      User connectedUser) {
    // Writes the test-run header row at rowTopicCount, where each field name is also the message
    // key for its label. Returns the index of the next row.
    Row headersRow = sheet.createRow(rowTopicCount);
    CellStyle style = ExportStylesGenerator.generateHeadersStyle(wb);
    headersRow.setHeight((short) 400);
    int columnCount = 0;
    for (String field : testRunTestCaseFields) {
      createExcelTableCell(sheet, headersRow, columnCount, messageSource.getMessage(field, null, new Locale(connectedUser.getLanguage().getCode())), style, 1, 1, false);
      columnCount++;
    }
    rowTopicCount += 1;
    return rowTopicCount;
  }

  /**
   * addExcelTrTableRow.
   *
   * @param wb .
   * @param sheet .
   * @param topic .
   * @param testRunTestCase .
   * @param testRunTestCaseFields .
   * @param connectedUser .
   * @param rowTopicCount .
   * @param trTcSize .
   * @param columnStartCount .
   * @return .
   */
  public int addExcelTrTableRow(XSSFWorkbook wb, XSSFSheet sheet, Topic topic, TestRunTestCase testRunTestCase,
      List<String> testRunTestCaseFields, User connectedUser, int rowTopicCount, String licenseType, String originalMachineId,
      int trTcSize, int columnStartCount) {
    // Writes one test-run test-case row, starting at column columnStartCount. Field names must be
    // TestRunMailSupportedFields constant names, since valueOf throws IllegalArgumentException
    // otherwise. The returned row index is the one passed in.
    Row topicRow = sheet.createRow(rowTopicCount);
    topicRow.setHeight((short) 650);
    CellStyle style = ExportStylesGenerator.getGeneralStyle(wb);

    int columnCount = columnStartCount;
    for (String field : testRunTestCaseFields) {
      System.out.println(field);
      System.out.println(columnCount);
      switch (TestRunMailSupportedFields.valueOf(field)) {

        case TEST_RUN_ID:
          // The test-run ID and title are merged down over trTcSize rows. For three test cases
          // written from row 4, the region covers rows 4 to 6. A call whose region overlaps an
          // existing one has its IllegalStateException ignored in generateMergedCels.
          createExcelTableCell(sheet, topicRow, columnCount, topic.getKey(), style, 1, trTcSize, false);
          break;
        case TEST_RUN_TITLE:
          System.out.println("merge title from " + topicRow.getRowNum() + "  to " + trTcSize);
          createExcelTableCell(sheet, topicRow, columnCount, topicService.getTitle(topic), style, 1, trTcSize, false);
          break;
        case TEST_CASE_ID:
          createExcelTableCell(sheet, topicRow, columnCount, testRunTestCase.getTestCase().getKey(), style, 1, 1, false);
          break;
        case TEST_CASE_TITLE:
          createExcelTableCell(sheet, topicRow, columnCount, topicService.getTitle(testRunTestCase.getTestCase()), style, 1, 1, false);
          break;
        case ASSIGNEE:
          createExcelTableCell(sheet, topicRow, columnCount, (testRunTestCase.getAssignee() != null) ? testRunTestCase.getAssignee().getFullName() : "", style, 1, 1, false);
          break;
        case EXECUTED_AT:
          // The execution time is the test case's update time, formatted with the English full
          // month name, day, year and a 12-hour clock with AM/PM. No time zone is set, so the JVM
          // default applies.
          SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
          createExcelTableCell(sheet, topicRow, columnCount, (testRunTestCase.getUpdatedAt() != null) ? formatter.format(testRunTestCase.getUpdatedAt()) : "", style, 1, 1, false);
          break;
          case EXECUTED_BY:
            String executedBy = "";
            // A Jenkins-executed case shows the Jenkins connection's displayed user name, but only
            // when the run has a Jenkins connection. Otherwise the cell shows the executing user's
            // full name, or stays empty.
            if(testRunTestCase.isExecutedByJenkins() && testRunTestCase.getTestRun().getTestRunJenkinsConnection() != null) {
              JenkinsConnection jenkinsConnection = testRunTestCase.getTestRun().getTestRunJenkinsConnection().getJenkinsConnection();
              executedBy = jenkinsConnection.getDisplayedUsername();
            }else if(testRunTestCase.getExecutedBy() != null) {
              executedBy = testRunTestCase.getExecutedBy().getFullName();
            }
          createExcelTableCell(sheet, topicRow, columnCount, (executedBy), style, 1, 1, false);
          break;
        case FOLDER:
          createExcelTableCell(sheet, topicRow, columnCount, testRunTestCase.getTestCase().getFolder().getTitle(), style, 1, 1, false);
          break;
        case TEST_ACTUAL_RESULT:
          createExcelTableCell(sheet, topicRow, columnCount, (testRunTestCase.getOverallActualResult() != null) ? testRunTestCase.getOverallActualResult() : "", style, 1, 1, true);
          break;
        case TEST_RESULT_STATUS:
          // The overall status must be present, with a color that Color.decode can parse. Its
          // title is always taken in "EN".
          TestResultStatus status = testRunTestCase.getOverallStatus();
          CellStyle statusStyle = ExportStylesGenerator.getGeneralStyle(wb);
          XSSFFont font = wb.createFont();
          String statusColor = status.getColor();
          font.setColor(new XSSFColor(Color.decode(statusColor.toUpperCase()), new DefaultIndexedColorMap()));
          statusStyle.setFont(font);
          createExcelTableCell(sheet, topicRow, columnCount, status.getTestResultStatusTitle("EN").getTitle(), statusStyle, 1, 1, false);
          break;
          default:
            break;
      }
      columnCount++;
    }

    // After each row, borders are set again on every merged region of the sheet, not only this
    // row's, so the work grows with the number of regions.
    sheet.getMergedRegions().forEach(
        region -> {
          ExportStylesGenerator.setBordersToMergedRegion(region, sheet);
          return;
        });
    return rowTopicCount;

  }

  /**
   * addExcelTrLinkedTicketsTableRow.
   *
   * @param wb .
   * @param sheet .
   * @param testRun .
   * @param linkedTicket .
   * @param headers .
   * @param connectedUser .
   * @param rowTopicCount .
   * @param size .
   * @return .
   */
  public int addExcelTrLinkedTicketsTableRow(XSSFWorkbook wb, XSSFSheet sheet, Topic testRun,
      TestRunTestCaseStepTicket linkedTicket, List<String> headers,
      User connectedUser, int rowTopicCount, String licenseType, String originalMachineId, int size) {
    // Writes one row per linked ticket, with each header name choosing the value. A name outside
    // this switch leaves its column without a cell while still advancing. Link-type and status
    // titles are taken in "EN". The returned row index is the one passed in.
    Row topicRow = sheet.createRow(rowTopicCount);
    topicRow.setHeight((short) 650);
    CellStyle style = ExportStylesGenerator.getGeneralStyle(wb);
    int columnCount = 0;

    for (String header : headers) {

      switch (header) {
        case "link":
          createExcelTableCell(sheet, topicRow, columnCount, linkedTicket.getTopicLinkType().getTopicLinkTypeTitle("EN").getTitle(), style, 1, 1,
              false);
          break;
        case "id":
          createExcelTableCell(sheet, topicRow, columnCount, linkedTicket.getTopicTicket().getKey(), style, 1, 1, false);
          break;
        case "title":
          createExcelTableCell(sheet, topicRow, columnCount, topicService.getTitle(linkedTicket.getTopicTicket()), style, 1, 1, false);
          break;
        case "status":
          // The status shown is the one from the ticket's status-field value, titled in "EN".
          TopicFieldStatus status = topicService.getTopicFieldStatusValue(linkedTicket.getTopicTicket()).getTopicFieldStatus();
          createExcelTableCell(sheet, topicRow, columnCount, status.getTopicFieldStatusTitle("EN").getTitle(), style, 1, 1, false);
          break;
        case "createdBy":
          createExcelTableCell(sheet, topicRow, columnCount, linkedTicket.getTopicTicket().getUser().getFullName(), style, 1, 1, false);
          break;
        // "relatedTC" joins the test-run key and the test-case key with "_", for example
        // "TR-3_TC-7".
        case "relatedTC":
          createExcelTableCell(sheet, topicRow, columnCount, linkedTicket.getTestRunTestCaseStep().getTestRunTestCase().getTestRun().getKey()
              + "_" + linkedTicket.getTestRunTestCaseStep().getTestRunTestCase().getTestCase().getKey(), style, 1, 1, false);
          break;
      }

      columnCount++;
    }

    return rowTopicCount;

  }

  /**
   * addExcelTrLinkedJiraTableRow.
   *
   * @param wb .
   * @param sheet .
   * @param testRun .
   * @param jiraLink .
   * @param headers .
   * @param connectedUser .
   * @param rowTopicCount .
   * @param size .
   * @return .
   */
  public int addExcelTrLinkedJiraTableRow(XSSFWorkbook wb, XSSFSheet sheet, Topic testRun,
      TestRunTestCaseStepJiraIssue jiraLink, List<String> headers,
      User connectedUser, int rowTopicCount, String licenseType, String originalMachineId, int size) {
    // Writes one row per linked Jira issue. The issue is fetched from the test run's project Jira
    // connection once per header, inside the loop, so seven headers mean seven API calls. If
    // fetching or reading any value throws, that header's cell is written by the fallback switch.
    Row topicRow = sheet.createRow(rowTopicCount);
    topicRow.setHeight((short) 650);
    CellStyle style = ExportStylesGenerator.getGeneralStyle(wb);
    int columnCount = 0;
    NativeJiraIssue jiraIssue;
    for (String header : headers) {
      try {
        jiraIssue = jiraApiService.getJiraApiIssueById(jiraLink.getIssueId(),
            testRun.getProject().getJiraConnectionProject().getJiraConnection());
        switch (header) {
          case "link":
            createExcelTableCell(sheet, topicRow, columnCount, jiraLink.getTopicLinkType().getTopicLinkTypeTitle("EN").getTitle(), style, 1, 1,
                false);
            break;
          case "jiraKey":
            createExcelTableCell(sheet, topicRow, columnCount, jiraIssue.getKey(), style, 1, 1, false);
            break;
          case "summary":
            createExcelTableCell(sheet, topicRow, columnCount, jiraIssue.getFields().getSummary(), style, 1, 1, false);
            break;
          case "status":
            createExcelTableCell(sheet, topicRow, columnCount, jiraIssue.getFields().getStatus().getName(), style, 1, 1, false);
            break;
          case "createdBy":
            NativeJiraReporter jiraUser = jiraIssue.getFields().getReporter();
            createExcelTableCell(sheet, topicRow, columnCount, jiraUser.getDisplayName(), style, 1, 1, false);
            break;
          case "relatedTC":
            createExcelTableCell(sheet, topicRow, columnCount,
                jiraLink.getTestRunTestCaseStep().getTestRunTestCase().getTestRun().getKey() + "_"
                    + jiraLink.getTestRunTestCaseStep().getTestRunTestCase().getTestCase().getKey(),
                style, 1, 1, false);
            break;
          case "priority":
            NativeJiraPriority jiraPrio = jiraIssue.getFields().getPriority();
            createExcelTableCell(sheet, topicRow, columnCount, jiraPrio.getName(), style, 1, 1, false);
            break;
        }
      } catch (Exception e) {
        // In the fallback, the link type and related test case still come from local data, and
        // "jiraKey" shows the localized "noJiraIssue" text. Summary, status and creator are empty,
        // and "priority" has no fallback case, so its column gets no cell.
        switch (header) {
          case "link":
            createExcelTableCell(sheet, topicRow, columnCount, jiraLink.getTopicLinkType().getTopicLinkTypeTitle("EN").getTitle(), style, 1, 1,
                false);
            break;
          case "jiraKey":
            createExcelTableCell(sheet,
                topicRow,
                columnCount,
                messageSource.getMessage("noJiraIssue", null, new Locale(connectedUser.getLanguage().getCode())),
                style, 1, 1, false);
            break;
          case "summary":
            createExcelTableCell(sheet, topicRow, columnCount, "", style, 1, 1, false);
            break;
          case "status":
            createExcelTableCell(sheet, topicRow, columnCount, "", style, 1, 1, false);
            break;
          case "createdBy":
            createExcelTableCell(sheet, topicRow, columnCount, "", style, 1, 1, false);
            break;
          case "relatedTC":
            createExcelTableCell(sheet, topicRow, columnCount,
                jiraLink.getTestRunTestCaseStep().getTestRunTestCase().getTestRun().getKey() + "_"
                    + jiraLink.getTestRunTestCaseStep().getTestRunTestCase().getTestCase().getKey(),
                style, 1, 1, false);
            break;
        }
      }

      columnCount++;
    }

    return rowTopicCount;

  }
}
