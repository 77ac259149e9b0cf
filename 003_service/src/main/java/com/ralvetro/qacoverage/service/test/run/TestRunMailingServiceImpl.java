/*
 * Builds an HTML mail that summarizes one or more test runs and sends it with chart images
 * embedded inline. sendMailWithTestRunDetails first assembles the body through buildHtmlContent,
 * which chains the graph block, the optional linked-ticket and Jira-issue tables, the test case
 * table and the footer. It then reads the outbound mode from system parameters and turns the
 * uploaded chart files into either SendGrid attachments or MIME body parts. Inline images are tied
 * to the HTML by content IDs equal to the TestRunMailGraphNames constant names, so the cid
 * references and the attachment IDs must stay in step. Table labels are localized from the
 * connected user's language code, while status and link-type titles always use the English titles.
 */
package com.ralvetro.qacoverage.service.test.run;

import com.sendgrid.Attachments;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.integration.jenkins.entity.JenkinsConnection;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.jira.JiraAPIService;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraIssue;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraPriority;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraReporter;
import com.ralvetro.qacoverage.service.jira.native_dto.NativeJiraStatus;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.util.MailingService;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring singleton with no mutable state of its own; every call builds its own builders and
 * formatter, so concurrent mails do not share buffers.
 */
@Service
public class TestRunMailingServiceImpl implements TestRunMailingService {


    /**
     * Resolves table headings and placeholder texts by key, using a Locale built from the
     * connected user's language code.
     */
    @Autowired
    private ResourceBundleMessageSource messageSource;

    /**
     * Supplies topic titles and the field status of linked tickets for the table cells.
     */
    @Autowired
    private TopicService topicService;

    /**
     * Loads the test case rows, linked tickets and linked Jira issues of each test run, and counts
     * links to decide which tables appear.
     */
    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    /**
     * Account name used only to look up the mail_outbound system parameter that picks the sending
     * channel.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    /**
     * Read once per mail to choose between SendGrid and SMTP attachment formats.
     */
    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Performs the actual sending and Base64-encodes image streams for SendGrid.
     */
    @Autowired
    private MailingService mailingService;

    /**
     * Fetches live Jira issue data for every cell of the Jira links table.
     */
    @Autowired
    private JiraAPIService jiraApiService;


    /**
     * Sends an email with the test run details and graphs png images as attachments to the specified recipients.
     *
     * @param connectedUser                the user who initiated the action.
     * @param testRuns                     the test runs details to be included in the mail.
     * @param recipientsMails              the mail addresses of the recipients.
     * @param subject                      the subject of the mail.
     * @param message                      the message of the mail.
     * @param footer                       the footer of the mail.
     * @param testRunTestCaseFields        the test run test case fields to include in the data table.
     * @param withTestExecutionGraph       flag indicating whether to include the test execution graph.
     * @param withTestAutomationGraph      flag indicating whether to include the test automation graph.
     * @param withLinkedTicketsGraph       flag indicating whether to include the linked tickets graph.
     * @param withJiraIssuesGraph          flag indicating whether to include the linked jira issues graph.
     * @param withAzureWorkItemsGraph      flag indicating whether to include the linked azure work items graph.
     * @param graphsMap                    map of graphs include the name of graph and the corresponding MultipartFile.
     * @throws Exception if an error occurs while processing the graphs or sending the mail.
     */
    @Override
    public void sendMailWithTestRunDetails(User connectedUser, List<Topic> testRuns, List<String> recipientsMails, String subject, String message,
                                           String footer, List<String> testRunTestCaseFields, boolean withTestExecutionGraph, boolean withTestAutomationGraph,
                                           boolean withLinkedTicketsGraph, boolean withJiraIssuesGraph, boolean withAzureWorkItemsGraph, Map<String, MultipartFile> graphsMap) throws Exception {
        // The body is built before the channel is chosen because both channels share the same HTML
        // and differ only in how images are attached. withAzureWorkItemsGraph reaches only this
        // builder; neither attachment preparer takes it.
        String htmlContent = buildHtmlContent(connectedUser, testRuns, message, footer, testRunTestCaseFields, withTestExecutionGraph, withTestAutomationGraph,
                withLinkedTicketsGraph, withJiraIssuesGraph, withAzureWorkItemsGraph);
        // Case-insensitive match, so "sendgrid_web_api" also selects SendGrid; any other value,
        // including an unexpected one, falls through to SMTP. getValue() is called directly, so
        // the parameter must exist for the default account.
        if (systemParameterService.getByNameAndAccountName("mail_outbound", defaultAccountName).getValue().equalsIgnoreCase("SENDGRID_WEB_API")) {
            // For SendGrid the attachment list goes in the last argument and the MIME list is
            // null.
            List<Attachments> graphs = prepareGraphsAttachmentForSendGrid(graphsMap, withTestExecutionGraph, withTestAutomationGraph, withLinkedTicketsGraph, withJiraIssuesGraph);
            mailingService.sendMailWithHtmlContent(recipientsMails, subject, htmlContent, null, graphs);
        } else {
            // For SMTP the MIME parts go in the fourth argument and the SendGrid list is null;
            // mailingService is expected to use whichever one is set.
            List<MimeBodyPart> graphs = prepareGraphsAttachmentForSmtp(graphsMap, withTestExecutionGraph, withTestAutomationGraph, withLinkedTicketsGraph, withJiraIssuesGraph);
            mailingService.sendMailWithHtmlContent(recipientsMails, subject, htmlContent, graphs, null);
        }

    }

    /**
     * Prepares MimeBodyPart objects to include the graph png images as attachments in an SMTP email.
     *
     * @param graphsMap               Map of graphs MultipartFile with corresponding names.
     * @param withTestExecutionGraph  Flag indicating whether to include the test execution graph png image.
     * @param withTestAutomationGraph Flag indicating whether to include the test automation graph png image.
     * @param withLinkedTicketsGraph  Flag indicating whether to include the linked tickets graph png image.
     * @param withJiraIssuesGraph     Flag indicating whether to include the jira issues graph png image.
     * @return List of MimeBodyPart objects containing the graph attachments.
     * @throws IOException        If an I/O error occurs while reading the MultipartFile.
     * @throws MessagingException If a messaging error occurs while creating the attachments.
     */
    private List<MimeBodyPart> prepareGraphsAttachmentForSmtp(Map<String, MultipartFile> graphsMap, boolean withTestExecutionGraph
            , boolean withTestAutomationGraph, boolean withLinkedTicketsGraph, boolean withJiraIssuesGraph) throws IOException, MessagingException {
        // Parts are added in a fixed order, which is execution, automation, linked tickets and
        // then Jira issues, and only for the enabled flags, so the list has zero to four entries.
        List<MimeBodyPart> attachments = new ArrayList<>();
        if (withTestExecutionGraph) {
            // Precondition: graphsMap must hold an entry under the enum constant name for every
            // enabled flag; a missing key gives null here and getInputStream throws a
            // NullPointerException.
            attachments.add(getImagePartFor(graphsMap.get(TestRunMailGraphNames.testRunExecutionGraph.name()).getInputStream(), TestRunMailGraphNames.testRunExecutionGraph.name()));
        }
        if (withTestAutomationGraph) {
            attachments.add(getImagePartFor(graphsMap.get(TestRunMailGraphNames.testRunAutomationGraph.name()).getInputStream(), TestRunMailGraphNames.testRunAutomationGraph.name()));
        }
        if (withLinkedTicketsGraph) {
            attachments.add(getImagePartFor(graphsMap.get(TestRunMailGraphNames.testRunLinkedTicketsGraph.name()).getInputStream(), TestRunMailGraphNames.testRunLinkedTicketsGraph.name()));
        }
        if (withJiraIssuesGraph) {
            attachments.add(getImagePartFor(graphsMap.get(TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name()).getInputStream(), TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name()));
        }
        return attachments;
    }

    /**
     * Prepares SendGrid Attachments objects to include the graph png images as attachments in a SendGrid email.
     *
     * @param graphsMap               Map of graphs MultipartFile with corresponding names.
     * @param withTestExecutionGraph  Flag indicating whether to include the test execution graph png image.
     * @param withTestAutomationGraph Flag indicating whether to include the test automation graph png image.
     * @param withLinkedTicketsGraph  Flag indicating whether to include the linked tickets graph png image.
     * @param withJiraIssuesGraph     Flag indicating whether to include the jira issues graph png image.
     * @return List of Attachments objects containing the graph attachments.
     * @throws IOException If an I/O error occurs while reading the MultipartFile.
     */
    private List<Attachments> prepareGraphsAttachmentForSendGrid(Map<String, MultipartFile> graphsMap, boolean withTestExecutionGraph
            , boolean withTestAutomationGraph, boolean withLinkedTicketsGraph, boolean withJiraIssuesGraph) throws IOException {
        // Same selection and order as the SMTP variant, producing SendGrid objects instead of MIME
        // parts.
        List<Attachments> attachments = new ArrayList<>();
        if (withTestExecutionGraph) {
            // The file name passed on is the enum name, which becomes both the content ID and the
            // base of the .png file name.
            attachments.add(getSendGridAttachmentFor(graphsMap.get(TestRunMailGraphNames.testRunExecutionGraph.name()).getInputStream(), TestRunMailGraphNames.testRunExecutionGraph.name()));
        }
        if (withTestAutomationGraph) {
            attachments.add(getSendGridAttachmentFor(graphsMap.get(TestRunMailGraphNames.testRunAutomationGraph.name()).getInputStream(), TestRunMailGraphNames.testRunAutomationGraph.name()));
        }
        if (withLinkedTicketsGraph) {
            attachments.add(getSendGridAttachmentFor(graphsMap.get(TestRunMailGraphNames.testRunLinkedTicketsGraph.name()).getInputStream(), TestRunMailGraphNames.testRunLinkedTicketsGraph.name()));
        }
        if (withJiraIssuesGraph) {
            attachments.add(getSendGridAttachmentFor(graphsMap.get(TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name()).getInputStream(), TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name()));
        }
        return attachments;
    }

    /**
     * Creates a SendGrid Attachments object from the given input stream and file name.
     *
     * @param inputStream The input stream of the graph png image.
     * @param fileName    The name of the graph png image file.
     * @return Attachments object containing the graph attachment.
     * @throws IOException If an I/O error occurs while reading the input stream.
     */
    private Attachments getSendGridAttachmentFor(InputStream inputStream, String fileName) throws IOException {
        // Builds one inline PNG attachment whose content ID matches the cid: reference written by
        // buildGraphs.
        Attachments attachment = new Attachments();
        // SendGrid expects attachment content as Base64 text, so the whole stream is encoded here.
        attachment.setContent(mailingService.encodeToBase64(inputStream));
        attachment.setType("image/png");
        attachment.setFilename(fileName + ".png");
        // Inline disposition lets mail clients show the image inside the body at its cid reference
        // instead of listing it only as a download.
        attachment.setDisposition("inline");
        // SendGrid takes the bare ID; the HTML refers to it as cid:name. For example,
        // testRunExecutionGraph is matched by src="cid:testRunExecutionGraph".
        attachment.setContentId(fileName);
        return attachment;
    }

    /**
     * Creates a MimeBodyPart object from the given input stream and file name.
     *
     * @param graphInputStream The input stream of the image.
     * @param fileName         The name of the image file.
     * @return MimeBodyPart object containing the image attachment.
     * @throws IOException        If an I/O error occurs while reading the input stream.
     * @throws MessagingException If a messaging error occurs while creating the attachment.
     */
    private MimeBodyPart getImagePartFor(InputStream graphInputStream, String fileName) throws IOException, MessagingException {
        // Builds the SMTP counterpart of getSendGridAttachmentFor, with the same inline
        // disposition and the same naming rule.
        MimeBodyPart imagePart = new MimeBodyPart();
        // ByteArrayDataSource reads the full stream into memory when it is constructed, so the
        // part no longer depends on the upload stream once this line returns.
        ByteArrayDataSource ds = new ByteArrayDataSource(graphInputStream, "image/png");
        imagePart.setDataHandler(new DataHandler(ds));
        // MIME Content-ID values carry angle brackets, while the cid: URL in the HTML omits them;
        // for example "<testRunAutomationGraph>" is matched by cid:testRunAutomationGraph.
        imagePart.setContentID("<" + fileName + ">");
        imagePart.setFileName(fileName + ".png");
        imagePart.setDisposition("inline");
        return imagePart;
    }

    /**
     * Builds the HTML content of the mail.
     *
     * @param connectedUser                The user who initiated the action.
     * @param testRuns                     The test runs to include in the mail.
     * @param message                      The custom message of the mail.
     * @param footer                       The footer of the mail.
     * @param testRunTestCaseFields        The fields of test run test cases to include in the mail.
     * @param withTestExecutionGraph       Whether to include the test execution graph in the mail.
     * @param withTestAutomationGraph      Whether to include the test automation graph in the mail.
     * @param withLinkedTicketsGraph       Whether to include the linked tickets graph in the mail.
     * @param withJiraIssuesGraph          Whether to include the linked jira issues graph in the mail.
     * @param withAzureWorkItemsGraph      Whether to include the linked azure work items graph in the mail.
     * @return The HTML content of the mail.
     * @throws Exception If an error occurs while building the HTML content.
     */
    private String buildHtmlContent(User connectedUser, List<Topic> testRuns, String message, String footer, List<String> testRunTestCaseFields, boolean withTestExecutionGraph
            , boolean withTestAutomationGraph, boolean withLinkedTicketsGraph, boolean withJiraIssuesGraph, boolean withAzureWorkItemsGraph) throws Exception {
        // The outer div sets margin, font family and size for the whole body and is closed as the
        // last step.
        StringBuilder htmlContent = new StringBuilder("<div style =\"margin : 10px;font-family: Montserrat,Muli,Roboto,Helvetica Neue,Arial,sans-serif;font-size: 14px;\">");
        // The custom message is appended as given, unlike the footer, which is escaped below.
        htmlContent.append("<div>" + message + "</div><br>");
        // The graph block is emitted only if one of the four main graph flags is set; the Azure
        // flag alone does not open it, though when the block is built it adds the Azure image row.
        if (withTestExecutionGraph || withTestAutomationGraph || withLinkedTicketsGraph || withJiraIssuesGraph) {
            htmlContent.append(buildGraphs(withTestExecutionGraph, withTestAutomationGraph, withLinkedTicketsGraph, withJiraIssuesGraph, withAzureWorkItemsGraph));
        }
        // The linked tickets table is added only when the runs together have at least one linked
        // ticket, so a mail without links gets no empty table.
        if (testRunTestCaseService.countAllLinkedTicketsByTestRunIds(testRuns.stream().map(AbstractEntity::getId).collect(Collectors.toList())) != 0) {
            htmlContent.append(buildTestRunLinkedTicketsTable(testRuns, connectedUser));
        }
        // Precondition: testRuns must not be empty, since get(0) throws on an empty list. Only the
        // first run's project is checked for a Jira connection, and the table is added only if the
        // runs also have at least one linked Jira issue.
        if (testRuns.get(0).getProject().isHasJiraProjectConnection() && testRunTestCaseService.countAllLinkedJiraIssuesByTestRunIds(testRuns.stream().map(AbstractEntity::getId).collect(Collectors.toList())) != 0) {
            htmlContent.append(buildTestRunLinkedJiraIssuesTable(testRuns, connectedUser));
        }
        // The test case table is always added, after any link tables, so its position in the body
        // does not depend on the flags.
        htmlContent.append(buildTestRunTable(testRuns, testRunTestCaseFields, connectedUser));
        // The footer is escaped first and only then gets <br /> tags, so the inserted tags survive
        // while any markup typed by the user shows as text. For example, "a<b\nc" becomes
        // "a&lt;b<br />c".
        htmlContent.append(replaceNewLineWithBr(HtmlUtils.htmlEscape(footer)));
        htmlContent.append("</div>");
        return htmlContent.toString();
    }

    /**
     * Builds the HTML content for graphs in the mail.
     *
     * @param withTestExecutionGraph   Whether to include the test execution graph in the mail.
     * @param withTestAutomationGraph  Whether to include the test automation graph in the mail.
     * @param withLinkedTicketsGraph   Whether to include the linked tickets graph in the mail.
     * @param withJiraIssuesGraph      Whether to include the linked jira issues graph in the mail.
     * @param withAzureWorkItemsGraph  Whether to include the linked azure work items graph in the mail.
     * @return The HTML content of the graphs.
     * @throws IOException If an I/O error occurs while building the HTML content.
     */
    private String buildGraphs(boolean withTestExecutionGraph
            , boolean withTestAutomationGraph, boolean withLinkedTicketsGraph, boolean withJiraIssuesGraph, boolean withAzureWorkItemsGraph) throws IOException {
        // Lays the images out in three flex rows: execution with automation, linked tickets with
        // Jira issues, and then Azure work items alone.
        StringBuilder graphHtml = new StringBuilder();
        // Each row is opened and closed even when none of its flags is set, leaving an empty div
        // that takes no visible space.
        graphHtml.append("<div style=\"display:flex; width: 100%\">");
        if (withTestExecutionGraph) {
            graphHtml.append("<div style=\"padding: 2px; flex:1;\"><img   src=\"cid:" + TestRunMailGraphNames.testRunExecutionGraph.name() + "\" /></div>");
        }
        if (withTestAutomationGraph) {
            graphHtml.append("<div style=\"padding: 2px; flex:1;\"><img    src=\"cid:" + TestRunMailGraphNames.testRunAutomationGraph.name() + "\" /></div>");
        }
        graphHtml.append("</div>");
        // Second row, with linked tickets and Jira issues side by side; flex:1 splits the width
        // evenly between the images present.
        graphHtml.append("<div style=\"display:flex; width: 100%\">");

        if (withLinkedTicketsGraph) {
            graphHtml.append("<div style=\"padding: 2px; flex:1;\"><img  src=\"cid:" + TestRunMailGraphNames.testRunLinkedTicketsGraph.name() + "\" /></div>");
        }
        if (withJiraIssuesGraph) {
            graphHtml.append("<div style=\"padding: 2px; flex:1;\"><img   src=\"cid:" + TestRunMailGraphNames.testRunLinkedJiraIssuesGraph.name() + "\" /></div>");
        }
        graphHtml.append("</div>");
        // Third row, holding only the Azure work items image, which refers to a content ID that is
        // supplied to the mailing service from outside this class.
        graphHtml.append("<div style=\"display:flex; width: 100%\">");
        if (withAzureWorkItemsGraph) {
            graphHtml.append("<div style=\"padding: 2px; flex:1;\"><img  src=\"cid:" + TestRunMailGraphNames.testRunLinkedAzureWorkItemsGraph.name() + "\" /></div>");
        }
        graphHtml.append("</div>");
        return graphHtml.toString();
    }

    /**
     * Builds the HTML content for the test run details table in the mail.
     *
     * @param testRuns             The test runs to include in the table.
     * @param headers              The headers of the table.
     * @param connectedUser        The user who initiated the action.
     * @return The HTML content of the test run details table.
     */
    @Override
    public String buildTestRunTable(List<Topic> testRuns, List<String> headers, User connectedUser) {
        // The title and every heading are looked up in messageSource with the user's locale, so
        // each header value must also be a message key.
        StringBuilder tableHtmlCode = new StringBuilder("<div style=\"font-size: 16px;max-width: 100%;text-align:center;height: 35px; line-height: 35px;font-weight:bold;padding: 0;margin: 0;\">" +
                messageSource.getMessage("testRunResults", null, new Locale(connectedUser.getLanguage().getCode())) + " </div>");
        tableHtmlCode.append("<table style=\"width: 100%; border:1px solid #C1C6BB;border-collapse:collapse;padding:5px;margin-top:0;\">");
        StringBuilder htmlHeaderTxt = new StringBuilder("<thead><tr>");
        // Border rule for the header cells: the first column gets a left border and the last a
        // right border. With three headers, column 0 gets left and column 2 gets right; with one
        // header, only the left border is drawn, because the i == 0 branch is checked first.
        for (int i = 0; i < headers.size(); i++) {
            String borderStyle = "";
            if (i == 0) {
                borderStyle = "border-left:1px solid #C1C6BB;";
            } else if (i + 1 == headers.size()) {
                borderStyle = "border-right:1px solid #C1C6BB;";
            }
            htmlHeaderTxt.append("<th  style=\"    text-align: left;border-top:1px solid #C1C6BB;" + borderStyle + "border-bottom:1px solid #C1C6BB;padding:5px;background:#F0F0F0;\">"
                    + messageSource.getMessage(headers.get(i), null, new Locale(connectedUser.getLanguage().getCode())) + "</th>");
        }
        for (String s : headers) {

        }
        htmlHeaderTxt.append("</tr></thead>");
        StringBuilder htmlTableContentTxt = new StringBuilder("<tbody>");
        // Rows of all runs are stacked in one tbody, one row per test run test case, so an empty
        // list of cases adds no rows for that run.
        for (Topic testRun : testRuns) {
            // The row index passed on below restarts at zero for each run, so the border and
            // middle-row rules in getTestRunTestCaseValue group the rows of each run on their own.
            List<TestRunTestCase> testRunTestCases = testRunTestCaseService.getByTestRun(testRun);
            int testRunTestCasesSize = testRunTestCases.size();
            for (int i = 0; i < testRunTestCases.size(); i++) {
                htmlTableContentTxt.append("<tr>");
                for (int colIndex = 0; colIndex < headers.size(); colIndex++) {
                    // Columns follow the order of headers, the same list used for the header
                    // cells, so header and body stay aligned.
                    htmlTableContentTxt.append(getTestRunTestCaseValue(headers.get(colIndex), testRunTestCases.get(i), i, testRunTestCasesSize, colIndex));
                }

                htmlTableContentTxt.append("</tr>");
            }
        }
        htmlTableContentTxt.append("</tbody>");
        tableHtmlCode.append(htmlHeaderTxt);
        tableHtmlCode.append(htmlTableContentTxt);
        tableHtmlCode.append("</table><br><br>");
        return tableHtmlCode.toString();
    }

    /**
     * Builds the HTML content for the Jira issue links table in the mail.
     *
     * @param testRuns             The test runs to include in the table.
     * @param connectedUser        The user who initiated the action.
     * @return The HTML content of the test run linked jira issues table.
     */
    @Override
    public String buildTestRunLinkedJiraIssuesTable(List<Topic> testRuns, User connectedUser) {
        // Fixed column order; each key is both a message key for the heading and the switch label
        // in getJiraLinkValue.
        List<String> headers = List.of("link", "jiraKey", "summary", "status", "createdBy", "priority", "relatedTC");
        StringBuilder tableHtmlCode = new StringBuilder("<div style=\"font-size: 16px;max-width: 100%;text-align:center;height: 35px; line-height: 35px;font-weight:bold;padding: 0;margin: 0;\">" +
                messageSource.getMessage("jiraLinks", null, new Locale(connectedUser.getLanguage().getCode())) + " </div>");
        tableHtmlCode.append("<table style=\"width: 100%; border:1px solid #C1C6BB;border-collapse:collapse;padding:5px;margin-top:0;\">");
        StringBuilder htmlHeaderTxt = new StringBuilder("<thead><tr>");
        // Unlike the test case table, these headings have no left or right borders; the outer
        // table border frames them.
        for (String headerValue : headers) {
            htmlHeaderTxt.append("<th style=\"    text-align: left;border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;background:#F0F0F0;\">"
                    + messageSource.getMessage(headerValue, null, new Locale(connectedUser.getLanguage().getCode())) + "</th>");
        }
        htmlHeaderTxt.append("</tr></thead>");
        StringBuilder htmlTableContentTxt = new StringBuilder("<tbody>");
        for (Topic testRun : testRuns) {
            // One row per linked Jira issue, grouped by run in the order of testRuns.
            List<TestRunTestCaseStepJiraIssue> jiraLinks = testRunTestCaseService.getAllLinkedJiraIssuesByTestRun(testRun);
            for (TestRunTestCaseStepJiraIssue jiraLink : jiraLinks) {
                htmlTableContentTxt.append("<tr>");
                for (String headerValue : headers) {
                    // Each cell calls getJiraLinkValue, which queries Jira again, so a row makes
                    // one Jira request per column, which is seven per linked issue.
                    htmlTableContentTxt.append(getJiraLinkValue(headerValue, jiraLink, testRun, connectedUser));
                }
                htmlTableContentTxt.append("</tr>");
            }
        }
        htmlTableContentTxt.append("</tbody>");
        tableHtmlCode.append(htmlHeaderTxt);
        tableHtmlCode.append(htmlTableContentTxt);
        tableHtmlCode.append("</table><br><br>");
        return tableHtmlCode.toString();
    }

    /**
     * Builds the HTML content for the QAcoverage ticket links table in the mail.
     *
     * @param testRuns             The test runs to include in the table.
     * @param connectedUser        The user who initiated the action.
     * @return The HTML content of the test run linked tickets table.
     */
    @Override
    public String buildTestRunLinkedTicketsTable(List<Topic> testRuns, User connectedUser) {
        // Fixed column order; each key is the heading's message key and the switch label in
        // getTicketFieldValue.
        List<String> headers = List.of("link", "id", "title", "status", "createdBy", "relatedTC");
        StringBuilder tableHtmlCode = new StringBuilder("<div style=\"font-size: 16px;max-width: 100%;text-align:center;height: 35px; line-height: 35px;font-weight:bold;padding: 0;margin: 0;\">" +
                messageSource.getMessage("qacoverageLinks", null, new Locale(connectedUser.getLanguage().getCode())) + " </div>");
        tableHtmlCode.append("<table style=\"width: 100%; border:1px solid #C1C6BB;border-collapse:collapse;padding:5px;margin-top:0;\">");
        StringBuilder htmlHeaderTxt = new StringBuilder("<thead><tr>");
        for (String headerValue : headers) {
            htmlHeaderTxt.append("<th style=\"    text-align: left;border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;background:#F0F0F0;\">"
                    + messageSource.getMessage(headerValue, null, new Locale(connectedUser.getLanguage().getCode())) + "</th>");
        }
        htmlHeaderTxt.append("</tr></thead>");
        StringBuilder htmlTableContentTxt = new StringBuilder("<tbody>");
        for (Topic testRun : testRuns) {
            // The linked tickets of each run are gathered into a List before building one row per
            // ticket.
            List<TestRunTestCaseStepTicket> linkedTickets = testRunTestCaseService.getLinkedTicketsByTestRun(testRun).stream().collect(Collectors.toList());
            for (TestRunTestCaseStepTicket linkedTicket : linkedTickets) {
                htmlTableContentTxt.append("<tr>");
                for (String headerValue : headers) {
                    // Each ticket row passes the linked topic, the test run test case that owns
                    // the linking step, and the link type, so every cell can be built without
                    // further lookups by this class.
                    htmlTableContentTxt.append(getTicketFieldValue(headerValue, linkedTicket.getTopicTicket(), linkedTicket.getTestRunTestCaseStep().getTestRunTestCase(), linkedTicket.getTopicLinkType()));
                }
                htmlTableContentTxt.append("</tr>");
            }
        }
        htmlTableContentTxt.append("</tbody>");
        tableHtmlCode.append(htmlHeaderTxt);
        tableHtmlCode.append(htmlTableContentTxt);
        tableHtmlCode.append("</table><br><br>");
        return tableHtmlCode.toString();
    }

    /**
     * Builds the table cell of a field for a given header name and test run test case.
     *
     * @param headerValue        The header name of the field.
     * @param testRunTestCase    The test run test case that contains the field value.
     * @param rowIndex           The index of the current row.
     * @param testRunTestCasesSize The total number of test run test cases.
     * @param columnIndex        The index of the current column.
     * @return The HTML table cell of the field.
     */
    private String getTestRunTestCaseValue(String headerValue, TestRunTestCase testRunTestCase, int rowIndex, int testRunTestCasesSize, int columnIndex) {
        // Only the TEST_RUN_ID and TEST_RUN_TITLE cells use the computed style; every other column
        // uses a fixed top and bottom border.
        StringBuilder rowCellHtml = new StringBuilder("");
        String style = "";

        // The first row of a run gets a top border and later rows none, so the run columns read as
        // one merged block per run.
        if (rowIndex == 0) {
            style = "\"border-top:1px solid #C1C6BB;padding:5px;";
        } else {
            style = "\"border:none;padding:5px;";
        }


        // The last row of a run closes the block with a bottom border. A run with a single case
        // gets both the top and the bottom border.
        if ((rowIndex + 1) == testRunTestCasesSize) {
            style = style + "border-bottom:1px solid #C1C6BB;";
        }
        if (columnIndex == 0) {
            style = style + "border-left:1px solid #C1C6BB;";
        }
        // style starts and ends with a quote so it can be put straight after style= in the td tag.
        style = style + "\"";

        // Enum valueOf throws IllegalArgumentException when a header is not an exact constant name
        // of TestRunMailSupportedFields, which aborts the whole table.
        switch (TestRunMailSupportedFields.valueOf(headerValue)) {
            case FOLDER:
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;\">");
                rowCellHtml.append(escapeHtml(testRunTestCase.getTestCase().getFolder().getTitle()));
                break;
            case TEST_CASE_ID:
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;\">");
                rowCellHtml.append(escapeHtml(testRunTestCase.getTestCase().getKey()));
                break;
            case TEST_CASE_TITLE:
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;\">");
                rowCellHtml.append(escapeHtml(topicService.getTitle(testRunTestCase.getTestCase())));
                break;
            case TEST_ACTUAL_RESULT:
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;\">");
                // An empty cell is written when there is no overall actual result; the value is
                // appended without escapeHtml.
                rowCellHtml.append(testRunTestCase.getOverallActualResult() != null ? testRunTestCase.getOverallActualResult() : "");
                break;
            case TEST_RESULT_STATUS:
                TestResultStatus status = testRunTestCase.getOverallStatus();
                // The cell text takes the status color, and the title always uses the English
                // title; the overall status must not be null.
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px; ");
                rowCellHtml.append("color: " + status.getColor() + ";\">");
                rowCellHtml.append(status.getTestResultStatusTitle("EN").getTitle());
                break;
            case EXECUTED_BY:
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;\">");
                // Jenkins executions show the display user name of the run's Jenkins connection,
                // but only if the run still has one; otherwise the executing user's full name is
                // shown, and with neither the cell stays empty.
                if (testRunTestCase.isExecutedByJenkins() &&
                        testRunTestCase.getTestRun().getTestRunJenkinsConnection() != null) {
                    JenkinsConnection jenkinsConnection = testRunTestCase.getTestRun().getTestRunJenkinsConnection().getJenkinsConnection();
                    rowCellHtml.append(escapeHtml(jenkinsConnection.getDisplayedUsername()));
                } else if (testRunTestCase.getExecutedBy() != null) {
                    rowCellHtml.append(escapeHtml(testRunTestCase.getExecutedBy().getFullName()));
                }
                break;
            case ASSIGNEE:
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;\">");
                rowCellHtml.append(testRunTestCase.getAssignee() != null ? escapeHtml(testRunTestCase.getAssignee().getFullName()) : "");
                break;
            case EXECUTED_AT:
                // A new formatter is made per cell because SimpleDateFormat is not thread-safe.
                // The pattern gives the full English month name, a two-digit day, the year, and
                // 12-hour time with an AM/PM marker, and it is applied to updatedAt.
                SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH);
                rowCellHtml.append("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;\">");
                rowCellHtml.append(testRunTestCase.getUpdatedAt() != null ? formatter.format(testRunTestCase.getUpdatedAt()) : "");
                break;
            case TEST_RUN_ID:
                // The run key is shown once per run, on the middle row. With 5 cases, 5/2 = 2, so
                // it is on the third row; with 4 cases it is also row 2; with 1 case it is row 0.
                // The other rows get an empty div.
                rowCellHtml.append("<td style=" + style + ">");
                if (rowIndex == (testRunTestCasesSize / 2)) {
                    rowCellHtml.append(testRunTestCase.getTestRun().getKey());
                } else {
                    rowCellHtml.append("<div />");
                }
                break;
            case TEST_RUN_TITLE:
                rowCellHtml.append("<td style=" + style + ">");
                if (rowIndex == (testRunTestCasesSize / 2)) {
                    rowCellHtml.append(escapeHtml(topicService.getTitle(testRunTestCase.getTestRun())));
                } else {
                    rowCellHtml.append("<div />");
                }
                break;
        }
        rowCellHtml.append("</td>");
        return rowCellHtml.toString();
    }

    /**
     * Builds the table cell for a Jira link header name, test run, and connected user.
     *
     * @param headerValue The header name of the jira link.
     * @param jiraLink    The test run test case step jira issue that contains the field value.
     * @param testRun     The test run that the jira link belongs to.
     * @param connectedUser The user who initiated the action.
     * @return The HTML table cell of the jira link field.
     */
    private String getJiraLinkValue(String headerValue, TestRunTestCaseStepJiraIssue jiraLink, Topic testRun, User connectedUser) {
        // Any failure, whether from the Jira request, a missing Jira connection on the project, or
        // a null field, switches to the catch block's reduced cell, so one unreachable issue does
        // not stop the mail.
        try {
            // The issue is fetched once for every cell and is fetched even for columns such as
            // link and relatedTC that do not use it.
            NativeJiraIssue jiraIssue = jiraApiService.getJiraApiIssueById(jiraLink.getIssueId(), testRun.getProject().getJiraConnectionProject().getJiraConnection());
            // The style attribute is left open so each case can add a color or simply close it
            // with a quote and bracket.
            StringBuilder rowCellHtml = new StringBuilder("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;");
            switch (headerValue) {
                case "link":
                    // The link type's color and English title come from the local link record, so
                    // this column is identical in the fallback path.
                    rowCellHtml.append("color: " + jiraLink.getTopicLinkType().getColor() + ";\">");
                    rowCellHtml.append(jiraLink.getTopicLinkType().getTopicLinkTypeTitle("EN").getTitle());
                    break;
                case "jiraKey":
                    rowCellHtml.append("\">");
                    rowCellHtml.append(escapeHtml(jiraIssue.getKey()));
                    break;
                case "summary":
                    rowCellHtml.append("\">");
                    rowCellHtml.append(escapeHtml(jiraIssue.getFields().getSummary()));
                    break;
                case "status":
                    rowCellHtml.append("\">");
                    NativeJiraStatus status = jiraIssue.getFields().getStatus();
                    rowCellHtml.append(escapeHtml(status.getName()));
                    break;
                case "createdBy":
                    NativeJiraReporter jiraUser = jiraIssue.getFields().getReporter();
                    rowCellHtml.append("\">");
                    rowCellHtml.append(escapeHtml(jiraUser.getDisplayName()));
                    break;
                case "relatedTC":
                    rowCellHtml.append("\">");
                    TestRunTestCase trTc = jiraLink.getTestRunTestCaseStep().getTestRunTestCase();
                    // Combines the run key and the test case key with an underscore; for example,
                    // run TR-3 and case TC-12 give "TR-3_TC-12".
                    rowCellHtml.append(trTc.getTestRun().getKey() + "_" + trTc.getTestCase().getKey());
                    break;
                case "priority":
                    NativeJiraPriority jiraPrio = jiraIssue.getFields().getPriority();
                    rowCellHtml.append("\">");
                    rowCellHtml.append(escapeHtml(jiraPrio.getName()));
                    break;
            }
            rowCellHtml.append("</td>");
            return rowCellHtml.toString();

        } catch (Exception e) {
            // Fallback cell when Jira data cannot be read: the link and relatedTC columns still
            // come from local data, jiraKey shows a localized placeholder, and the remaining
            // columns are left empty.
            StringBuilder rowCellHtml = new StringBuilder("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;");
            switch (headerValue) {
                case "link":
                    rowCellHtml.append("color: " + jiraLink.getTopicLinkType().getColor() + ";\">");
                    rowCellHtml.append(jiraLink.getTopicLinkType().getTopicLinkTypeTitle("EN").getTitle());
                    break;
                case "jiraKey":
                    rowCellHtml.append("\">");
                    // The noJiraIssue message key is resolved in the connected user's locale.
                    rowCellHtml.append(messageSource.getMessage("noJiraIssue", null, new Locale(connectedUser.getLanguage().getCode())));
                    break;
                case "summary":
                // Summary, priority, status and created-by cells only close the opening tag, so
                // the row keeps its seven columns.
                case "priority":
                    rowCellHtml.append("\">");
                    break;
                case "status":
                    rowCellHtml.append("\">");
                    break;
                case "createdBy":
                    rowCellHtml.append("\">");
                    break;
                case "relatedTC":
                    rowCellHtml.append("\">");
                    TestRunTestCase trTc = jiraLink.getTestRunTestCaseStep().getTestRunTestCase();
                    rowCellHtml.append(trTc.getTestRun().getKey() + "_" + trTc.getTestCase().getKey());
                    break;
            }
            rowCellHtml.append("</td>");
            return rowCellHtml.toString();
        }
    }

    /**
     * Builds the table cell of a ticket field for a linked ticket in a test run test case.
     *
     * @param headerValue The name of the header field to retrieve the value for.
     * @param linkedTicket The linked ticket that contains the field value.
     * @param trTc The test run test case that the linked ticket belongs to.
     * @param linkType The type of link between the linked ticket and the test run test case.
     * @return The HTML table cell of the ticket field.
     */
    private String getTicketFieldValue(String headerValue, Topic linkedTicket, TestRunTestCase trTc, TopicLinkType linkType) {
        // Opening td with an open style attribute, completed by each case; a header value that
        // matches no case leaves the tag unclosed before </td>.
        StringBuilder rowCellHtml = new StringBuilder("<td style=\"border-top:1px solid #C1C6BB;border-bottom:1px solid #C1C6BB;padding:5px;");
        switch (headerValue) {
            case "link":
                rowCellHtml.append("color: " + linkType.getColor() + ";\">");
                rowCellHtml.append(linkType.getTopicLinkTypeTitle("EN").getTitle());
                break;
            case "id":
                rowCellHtml.append("\">");
                rowCellHtml.append(escapeHtml(linkedTicket.getKey()));
                break;
            case "title":
                rowCellHtml.append("\">");
                rowCellHtml.append(escapeHtml(topicService.getTitle(linkedTicket)));
                break;
            case "status":
                // The ticket's status value is resolved through topicService, and its color and
                // English title are used, so the ticket must have a status value.
                TopicFieldStatus status = topicService.getTopicFieldStatusValue(linkedTicket).getTopicFieldStatus();
                rowCellHtml.append("color: " + status.getColor() + ";\">");
                rowCellHtml.append(status.getTopicFieldStatusTitle("EN").getTitle());
                break;
            case "createdBy":
                User createdBy = linkedTicket.getUser();
                rowCellHtml.append("\">");
                rowCellHtml.append(escapeHtml(createdBy.getFullName()));
                break;
            case "relatedTC":
                rowCellHtml.append("\">");
                // Same run-key_case-key format as the Jira table, so both tables identify related
                // test cases in the same way.
                rowCellHtml.append(trTc.getTestRun().getKey() + "_" + trTc.getTestCase().getKey());
                break;
        }
        rowCellHtml.append("</td>");
        return rowCellHtml.toString();
    }

    /**
     * Replaces all newline characters in the input string with a line break tag.
     * @param input The input string to replace newline characters in.
     * @return A new string with all newline characters replaced by line break tags.
     */
    public static String replaceNewLineWithBr(String input) {
        // Scanner's nextLine splits on \n, \r\n and \r alike, so line endings from any platform
        // become one <br /> each.
        Scanner scanner = new Scanner(input);
        List<String> lines = new ArrayList<>();
        try {
            // do-while reads the first line without checking first. Empty input makes nextLine
            // throw NoSuchElementException, which is caught below and returns "". A trailing
            // newline adds no empty line: "a\nb\n" gives "a<br />b", while "a\n\nb" gives "a<br
            // /><br />b".
            do {
                lines.add(scanner.nextLine());
            } while (scanner.hasNextLine());
            return String.join("<br />", lines);
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the mail is sent with an empty footer
            // instead of failing.
            e.printStackTrace();
            return "";
        } finally {
            scanner.close();
        }
    }

    /**
     * Escapes a plain text value for inclusion in the HTML content of the mail.
     * @param value The value to escape.
     * @return The HTML-escaped text, or null if the value is null.
     */
    private static String escapeHtml(Object value) {
        // Null passes through as null, and StringBuilder.append writes a null String as the text
        // "null". Any other object is turned into a string with String.valueOf before Spring
        // escapes the HTML special characters in it.
        return value == null ? null : HtmlUtils.htmlEscape(String.valueOf(value));
    }
}
