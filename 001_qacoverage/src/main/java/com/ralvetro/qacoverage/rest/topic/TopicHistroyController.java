/*
 * Serves a topic's change history as paged JSON, turning each stored history record into a display
 * entry with the author's name, avatar URL, formatted time and action-specific details. The GET
 * handler fetches one page of records, with or without a keyword, plus the total count, and passes
 * the page to buildTopicHistoryDataList. That method reads the host and folder settings once, then
 * sends each record to buildTopicHistoryData, which branches on the action; field edits go on to
 * buildTopicEditionActionData. All of them append to one shared result list. Image URLs are built
 * from the same two system parameters: either a shared avatar folder or a per-account attachments
 * folder.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTestCaseUpdateValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTestRunTestCaseUpdateValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTraceabilityValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateNewIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateOldIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateTextValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldHistoryData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldHistoryDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldHistoryStatusData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldHistoryUserData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicHistoryFieldTraceabilityLinkData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller mounted at /topic-history; CORS is opened to every origin, so browser clients on
 * any host can call it.
 */
@RestController
@RequestMapping(value = "/topic-history")
@CrossOrigin(value = "*")
@Api(value = "/topic-hitory")
public class TopicHistroyController {
	
	/**
	 * Resolves folder ids from move records into folder titles and, for project moves, their
	 * project names.
	 */
	@Autowired
	private TopicFolderService topicFolderService;
	
	/**
	 * Supplies the host URL and base folder that every image URL in the responses is built from.
	 */
	@Autowired
	private SystemParameterService systemParameterService;

	/**
	 * Account name whose system parameters are used for the host and folder settings, whichever
	 * account the history belongs to.
	 */
	@Value("${account.default}")
	private String defaultAccountName;
	
	/**
	 * Loads the requested topic and the topics on the other side of traceability links.
	 */
	@Autowired
	private TopicService topicService;
	
	/**
	 * Paged and keyword-filtered reads of history records, and the matching counts.
	 */
	@Autowired
	private TopicFieldHistoyService topicFieldHistoyService;
	
	/**
	 * Resolves the caller and the user ids stored in user-list field edits.
	 */
	@Autowired
	private UserService userService;
	
	/**
	 * Resolves old and new topic type ids for type-change records.
	 */
	@Autowired
	private TopicTypeService topicTypeService;
	
	/**
	 * Supplies localized field titles and list option values for field-edit records.
	 */
	@Autowired
	private TopicFieldService topicFieldService;
	
	/**
	 * Resolves status ids stored in status-list field edits, with their localized titles.
	 */
	@Autowired 
	private TopicFieldStatusService topicFieldStatusService;
	
	/**
	 * Resolves sprint ids stored in sprint-list field edits into sprint names.
	 */
	@Autowired
	private SprintService sprintService;
	
	/**
	 * Resolves test result status ids from test-run records, with their localized titles.
	 */
	@Autowired
	private TestResultStatusService testResultStatusService;
	
	/**
	 * Resolves link type ids from traceability records into icon, color and label.
	 */
	@Autowired
	private TopicLinkTypeService topicLinkTypeService;
	
	/**
	 * The client's page number is 1-based and converted below; limit is the page size and search
	 * is an optional keyword filter.
	 */
	@ApiOperation(value = "Get topicHistory by topic")
	@GetMapping(value = "/topic/{topicId}", produces = {MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity getTopicHistoryByTopic(@PathVariable() String topicId, @RequestParam(required = true) int page, @RequestParam(required = true) int limit, @RequestParam(required = false) String search) {
		// Resolved before the try block, so any failure here is not turned into a 400; the user's
		// language and account choose the localized titles further down.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// The catch below covers a topicId that is not a UUID and an action string that matches no
		// TopicFieldHistoryActions constant; both produce a 400 INVALID_DATA response.
		try {
			Topic topic = topicService.get(UUID.fromString(topicId));
			// An id that parses but matches no topic gets a 404 with TOPIC_NOT_FOUND instead of an
			// empty list.
			if(topic == null) {
				return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}
			// Converts to the 0-based page index the service takes: page=1 becomes selectedPage=0
			// and page=3 becomes 2.
			int selectedPage = page - 1;
			// Total number of matching records across all pages, so the client can size its pager;
			// it is not the length of this page.
			int total = 0;
			List<TopicFieldHistory> topicHistory = new ArrayList<TopicFieldHistory>();
			// A null or empty search reads the unfiltered history; anything else uses the keyword
			// query and keyword count, so list and total always come from the same filter.
			if(QacoverageUtils.isNullOrEmpty(search)) {
				topicHistory = topicFieldHistoyService.getListByTopicPerPage(topic, selectedPage, limit);
				total = topicFieldHistoyService.countByTopic(topic);
			} else {
				topicHistory = topicFieldHistoyService.getListByTopicPerPageAndKeyword(topic, selectedPage, limit, search);
				total = topicFieldHistoyService.countByTopicAndKeyword(topic, search);
			}
			// The built list can be shorter than the page read: records with unhandled actions or
			// edits without a field produce no entry, but they are still counted in total.
			List<TopicFieldHistoryData> topicFieldHistoryDataList = buildTopicHistoryDataList(topicHistory, connectedUser);
			return new ResponseEntity(new TopicFieldHistoryDataList(total, topicFieldHistoryDataList), HttpStatus.OK);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
			return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
	}
	
	/**
	 * Converts raw history records into response entries in their stored order and returns the
	 * list. It reads the two system parameters once here instead of once per record.
	 */
	private List<TopicFieldHistoryData> buildTopicHistoryDataList(List<TopicFieldHistory> topicHistory, User connectedUser) {
		List<TopicFieldHistoryData> returnedData = new ArrayList<TopicFieldHistoryData>();
		String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		// One formatter is reused for the whole page, and its time zone is reset for each record
		// before use. It is a local, so concurrent requests never share it.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (TopicFieldHistory topicHistoryItem : topicHistory) {
			// Throws IllegalArgumentException for an action string with no matching constant; the
			// request handler turns that into a 400 response.
			TopicFieldHistoryActions action = TopicFieldHistoryActions.valueOf(topicHistoryItem.getAction());
			String userFullname = topicHistoryItem.getCreatedBy().getFullName();
			// Costs two more parameter lookups per record, because buildUserAvatarPath reads the
			// settings itself.
			String userAvatar = buildUserAvatarPath(topicHistoryItem.getCreatedBy());
			// Timestamps are shown in the time zone of the author's account, not the viewer's. The
			// same stored instant prints different wall-clock times for authors in different
			// zones.
			dateFormatter.setTimeZone(TimeZone.getTimeZone(topicHistoryItem.getCreatedBy().getAccount().getTimezone()));
			// The same list instance is passed in and returned, so the reassignment keeps the
			// accumulated entries.
			returnedData = buildTopicHistoryData(connectedUser, returnedData, topicHistoryItem, action, baseFolder, host, userFullname, userAvatar, dateFormatter);
		}
		return returnedData;
	}

	/**
	 * Adds at most one entry for a single record, chosen by its action, and returns the list it
	 * was given. Simple actions get an entry without details. The others fill a fresh map whose
	 * keys depend on the action, so the client must read the keys by action name.
	 */
	private List<TopicFieldHistoryData> buildTopicHistoryData(User connectedUser, List<TopicFieldHistoryData> returnedData,
			TopicFieldHistory topicHistoryItem, TopicFieldHistoryActions action, String baseFolder, String host, String userFullname,
			String userAvatar, SimpleDateFormat dateFormatter) {
		// A new map for each record, so keys never leak from one entry into the next.
		HashMap<String, Object> actionData = new HashMap<String, Object>();
		switch (action) {
		case TOPIC_CREATION:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		case TOPIC_EXPORT:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		case SUB_TOPIC_ADD:
			actionData.put("addedSubTopicKey",  topicHistoryItem.getSubTopicKey());
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		case SUB_TOPIC_DELETE:
			actionData.put("deletedSubTopicKey",  topicHistoryItem.getSubTopicKey());
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Only the first old and first new id value is read; a record without them fails on
		// get(0). A folder that no longer exists shows as an empty title.
		case TOPIC_MOVE_TO_FOLDER:
			TopicFolder oldFolder = topicFolderService.get(topicHistoryItem.getTopicHistoryUpdateOldIdValues().get(0).getOldIdValue());
			TopicFolder newFolder = topicFolderService.get(topicHistoryItem.getTopicHistoryUpdateNewIdValues().get(0).getNewIdValue());
			actionData.put("moveFromFolder",  oldFolder != null ? oldFolder.getTitle() : "");
			actionData.put("moveToFolder",  newFolder != null ? newFolder.getTitle() : "");
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Same lookup as a folder move, plus each folder's project name. A missing folder leaves
		// both its folder and project values empty.
		case TOPIC_MOVE_TO_PROJECT:
			TopicFolder oldProjectFolder = topicFolderService.get(topicHistoryItem.getTopicHistoryUpdateOldIdValues().get(0).getOldIdValue());
			TopicFolder newProjectFolder = topicFolderService.get(topicHistoryItem.getTopicHistoryUpdateNewIdValues().get(0).getNewIdValue());
			actionData.put("moveFromFolder",  oldProjectFolder != null ? oldProjectFolder.getTitle() : "");
			actionData.put("moveToFolder",  newProjectFolder != null ? newProjectFolder.getTitle() : "");
			actionData.put("moveFromProject",  oldProjectFolder != null ? oldProjectFolder.getProject().getName() : "");
			actionData.put("moveToProject",  newProjectFolder != null ? newProjectFolder.getProject().getName() : "");
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		case TOPIC_TYPE_EDITION:
			TopicType oldTopicType = topicTypeService.get(topicHistoryItem.getTopicHistoryUpdateOldIdValues().get(0).getOldIdValue());
			TopicType newTopicType = topicTypeService.get(topicHistoryItem.getTopicHistoryUpdateNewIdValues().get(0).getNewIdValue());
			// Topic type icons always come from the shared avatar folder, e.g. host "h" and folder
			// "b" give "h/b/universal-avatars/TOPIC_TYPE/" followed by the file name.
			String workingDir = host + "/" + baseFolder + "/universal-avatars/TOPIC_TYPE/";
			actionData.put("oldTopicTypeTitle",  oldTopicType != null ? oldTopicType.getName() : "");
			actionData.put("newTopicTypeTitle",  newTopicType != null ? newTopicType.getName() : "");
			// Empty when the type is gone or has no avatar. Unlike users and statuses, no fallback
			// to an uploaded icon exists here.
			actionData.put("oldTopicTypeAvatar",  oldTopicType != null && oldTopicType.getAvatar() != null ? workingDir +  oldTopicType.getAvatar().getFileName() : "");
			actionData.put("newTopicTypeAvatar",  newTopicType != null && newTopicType.getAvatar() != null ? workingDir +  newTopicType.getAvatar().getFileName() : "");
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		case TOPIC_EDITION:
			// Field edits have their own builder, which adds the entry itself or adds nothing when
			// the record has no edited field.
			returnedData = this.buildTopicEditionActionData(connectedUser, returnedData, topicHistoryItem, baseFolder, host, userFullname, userAvatar, dateFormatter, actionData);
			break;
		case TOPIC_CLONE:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		case TOPIC_ATTACHMENT_ADD:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		case TOPIC_ATTACHMENT_DELETE:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		// Keys are preset to empty strings so they exist even when the record has no test case
		// values. With several values, the loop overwrites them and the last one wins; the same
		// pattern repeats in the cases below.
		case TEST_SCRIPT_TYPE:
			actionData.put("fromTestScriptType", "");
			actionData.put("toTestScriptType", "");
			for (TopicFieldHistoryTestCaseUpdateValue topicFieldHistoryTestCaseUpdateValue : topicHistoryItem.getTopicHistoryTestCaseUpdateValues()) {
				actionData.put("fromTestScriptType", topicFieldHistoryTestCaseUpdateValue.getOldTestScriptType());
				actionData.put("toTestScriptType", topicFieldHistoryTestCaseUpdateValue.getNewTestScriptType());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Only the step number is reported. When several update values exist, the last step number
		// in iteration order is the one kept.
		case TEST_STEP_ADD:
			actionData.put("stepNumber", "");
			for (TopicFieldHistoryTestCaseUpdateValue topicFieldHistoryTestCaseUpdateValue : topicHistoryItem.getTopicHistoryTestCaseUpdateValues()) {
				actionData.put("stepNumber", topicFieldHistoryTestCaseUpdateValue.getStepNumber());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		case TEST_STEP_DELETE:
			actionData.put("stepNumber", "");
			for (TopicFieldHistoryTestCaseUpdateValue topicFieldHistoryTestCaseUpdateValue : topicHistoryItem.getTopicHistoryTestCaseUpdateValues()) {
				actionData.put("stepNumber", topicFieldHistoryTestCaseUpdateValue.getStepNumber());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		case TEST_STEP_EDIT:
			actionData.put("stepNumber", "");
			for (TopicFieldHistoryTestCaseUpdateValue topicFieldHistoryTestCaseUpdateValue : topicHistoryItem.getTopicHistoryTestCaseUpdateValues()) {
				actionData.put("stepNumber", topicFieldHistoryTestCaseUpdateValue.getStepNumber());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		case TEST_STEP_CLONE:
			actionData.put("stepNumber", "");
			for (TopicFieldHistoryTestCaseUpdateValue topicFieldHistoryTestCaseUpdateValue : topicHistoryItem.getTopicHistoryTestCaseUpdateValues()) {
				actionData.put("stepNumber", topicFieldHistoryTestCaseUpdateValue.getStepNumber());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Only the test case key is exposed; the key is empty if the record has no run values.
		case TEST_RUN_TEST_CASE_ADD:
			actionData.put("testCaseKey", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Pairs the key and the actual result from the same value; with several values, both come
		// from the last one.
		case TEST_RUN_TEST_CASE_ACTUAL_RESULT:
			actionData.put("testCaseKey", "");
			actionData.put("testCaseActualResult", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
				actionData.put("testCaseActualResult", topicFieldHistoryTestRunTestCaseUpdateValue.getActualResult());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Execution time is passed through as stored, with no unit conversion or formatting.
		case TEST_RUN_TEST_CASE_TIME:
			actionData.put("testCaseKey", "");
			actionData.put("testCaseExecutionTime", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
				actionData.put("testCaseExecutionTime", topicFieldHistoryTestRunTestCaseUpdateValue.getExecutionTime());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// The status stays an empty string when the stored id matches no status. Otherwise it
		// becomes title, icon URL and color.
		case TEST_RUN_TEST_CASE_STATUS:
			actionData.put("testCaseKey", "");
			actionData.put("testCaseResultStatus", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
				// Unlike the webhook cases below, the id is not checked for null before the
				// lookup.
				TestResultStatus testResultStatus = testResultStatusService.get(topicFieldHistoryTestRunTestCaseUpdateValue.getTestResultStatusId());
				if (testResultStatus != null) {
					// The title is the one in the viewer's language when it exists, otherwise the
					// first title stored for the status.
					actionData.put("testCaseResultStatus", new TopicFieldHistoryStatusData(
							testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()) != null ? 
							testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()).getTitle() :
							testResultStatusService.getTitlesByStatusId(testResultStatus.getId()).get(0).getTitle(), getTestResultStatusAvatarPath(testResultStatus.getAvatar(), testResultStatus), testResultStatus.getColor()));
				}
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		case TEST_RUN_TEST_CASE_DELETE:
			actionData.put("testCaseKey", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Reports key, step number and step actual result, all overwritten together by each value,
		// so they stay consistent with the last value.
		case TEST_RUN_TEST_CASE_STEP_ACTUAL_RESULT:
			actionData.put("testCaseKey", "");
			actionData.put("testCaseStepNumber", "");
			actionData.put("testCaseStepActualResult", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
				actionData.put("testCaseStepNumber", topicFieldHistoryTestRunTestCaseUpdateValue.getStepNumber());
				actionData.put("testCaseStepActualResult", topicFieldHistoryTestRunTestCaseUpdateValue.getActualResult());
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Step-level version of the status case: same title fallback and icon rules, stored under
		// testCaseStepResultStatus.
		case TEST_RUN_TEST_CASE_STEP_STATUS:
			actionData.put("testCaseKey", "");
			actionData.put("testCaseStepNumber", "");
			actionData.put("testCaseStepResultStatus", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
				actionData.put("testCaseStepNumber", topicFieldHistoryTestRunTestCaseUpdateValue.getStepNumber());
				TestResultStatus testResultStatus = testResultStatusService.get(topicFieldHistoryTestRunTestCaseUpdateValue.getTestResultStatusId());
				if (testResultStatus != null) {
					actionData.put("testCaseStepResultStatus", new TopicFieldHistoryStatusData(
							testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()) != null ? 
							testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()).getTitle() :
							testResultStatusService.getTitlesByStatusId(testResultStatus.getId()).get(0).getTitle(), getTestResultStatusAvatarPath(testResultStatus.getAvatar(), testResultStatus), testResultStatus.getColor()));
				}
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Webhook updates may carry no status; the actual result is recorded anyway, and the
		// status is resolved only when an id is present.
		case TEST_RUN_TEST_CASE_WEBHOOK_UPDATE:
			actionData.put("testCaseKey", "");
			actionData.put("testCaseResultStatus", "");
			actionData.put("testCaseActualResult", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
				actionData.put("testCaseActualResult", topicFieldHistoryTestRunTestCaseUpdateValue.getActualResult());
				if(topicFieldHistoryTestRunTestCaseUpdateValue.getTestResultStatusId() != null) {
					TestResultStatus testResultStatus = testResultStatusService.get(topicFieldHistoryTestRunTestCaseUpdateValue.getTestResultStatusId());
					if (testResultStatus != null) {
						actionData.put("testCaseResultStatus", new TopicFieldHistoryStatusData(
								testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()) != null ? 
								testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()).getTitle() :
								testResultStatusService.getTitlesByStatusId(testResultStatus.getId()).get(0).getTitle(), getTestResultStatusAvatarPath(testResultStatus.getAvatar(), testResultStatus), testResultStatus.getColor()));
					}
				}
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// In this step-level webhook case, the actual result is copied only when a status id is
		// present, so an update with no status leaves testCaseStepActualResult empty.
		case TEST_RUN_TEST_CASE_STEP_WEBHOOK_UPDATE:
			actionData.put("testCaseKey", "");
			actionData.put("testCaseStepNumber", "");
			actionData.put("testCaseStepResultStatus", "");
			actionData.put("testCaseStepActualResult", "");
			for (TopicFieldHistoryTestRunTestCaseUpdateValue topicFieldHistoryTestRunTestCaseUpdateValue : topicHistoryItem.getTopicFieldHistoryTestRunTestCaseUpdateValues()) {
				actionData.put("testCaseKey", topicFieldHistoryTestRunTestCaseUpdateValue.getTestCaseKey());
				actionData.put("testCaseStepNumber", topicFieldHistoryTestRunTestCaseUpdateValue.getStepNumber());
				if(topicFieldHistoryTestRunTestCaseUpdateValue.getTestResultStatusId() != null) {
					TestResultStatus testResultStatus = testResultStatusService.get(topicFieldHistoryTestRunTestCaseUpdateValue.getTestResultStatusId());
					actionData.put("testCaseStepActualResult", topicFieldHistoryTestRunTestCaseUpdateValue.getActualResult());
					if (testResultStatus != null) {
						actionData.put("testCaseStepResultStatus", new TopicFieldHistoryStatusData(
								testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()) != null ? 
								testResultStatusService.getTitleByTestResultStatusIdAndLanguage(testResultStatus.getId(), connectedUser.getLanguage()).getTitle() :
								testResultStatusService.getTitlesByStatusId(testResultStatus.getId()).get(0).getTitle(), getTestResultStatusAvatarPath(testResultStatus.getAvatar(), testResultStatus), testResultStatus.getColor()));
					}
				}
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// linkedTopicKey is not preset, so a record with no traceability values yields an entry
		// without that key. topicLinkType stays an empty string when the link type no longer
		// exists.
		case TOPIC_LINK_ADD:
				 actionData.put("topicLinkType", "");
				 // Shared avatar folder for link type icons. Types without an avatar fall back to
				 // their uploaded icon under
				 // attachments/<accountId>/traceability-topic-link-type/<typeId>/<iconId><extension>.
				 String iconFtpFolder = "/universal-avatars/TRACEABILITY_TOPIC_LINK_TYPE/";
				 for (TopicFieldHistoryTraceabilityValue traceability : topicHistoryItem.getTopicFieldHistoryTraceabilityValues()) {
					 // A linked topic that no longer exists shows as an empty key instead of
					 // dropping the entry.
					 Topic addedLinkTopic = topicService.get(traceability.getLinkedTopicId());
					 actionData.put("linkedTopicKey", addedLinkTopic != null ? addedLinkTopic.getKey() : "");
					 TopicLinkType newLinkType = topicLinkTypeService.get(traceability.getNewLinkTypeId());
					 if (newLinkType != null) {
						 // The label joins both directions of the link as "title/reverseTitle", in
						 // the language of the viewer's account. Statuses use the viewer's own
						 // language instead.
						 actionData.put("topicLinkType", new TopicHistoryFieldTraceabilityLinkData(
							newLinkType.getAvatar() != null ? host + "/" + baseFolder + iconFtpFolder + newLinkType.getAvatar().getFileName() 
									: host + "/" + baseFolder + "/attachments/" + newLinkType.getAccount().getId().toString() + "/traceability-topic-link-type/" +newLinkType.getId().toString()+"/"+newLinkType.getIcon().getId() + newLinkType.getIcon().getExtension(), 
							newLinkType.getColor(),
							newLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle() + "/" + newLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getReverseTitle()));
					 }
				}
				returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Mirrors TOPIC_LINK_ADD but describes the link type that was removed, read from the old
		// link type id.
		case TOPIC_LINK_DELETE:
			 actionData.put("topicLinkType", "");
			 String currentIconFtpFolder = "/universal-avatars/TRACEABILITY_TOPIC_LINK_TYPE/";
			 for (TopicFieldHistoryTraceabilityValue traceability : topicHistoryItem.getTopicFieldHistoryTraceabilityValues()) {
				 Topic deletedLinkTopic = topicService.get(traceability.getLinkedTopicId());
				 actionData.put("linkedTopicKey", deletedLinkTopic != null ? deletedLinkTopic.getKey() : "");
				 TopicLinkType oldLinkType = topicLinkTypeService.get(traceability.getOldLinkTypeId());
				 if (oldLinkType != null) {
					 actionData.put("topicLinkType", new TopicHistoryFieldTraceabilityLinkData(
							 oldLinkType.getAvatar() != null ? host + "/" + baseFolder + currentIconFtpFolder + oldLinkType.getAvatar().getFileName()
							 : host + "/" + baseFolder + "/attachments/" + oldLinkType.getAccount().getId().toString() + "/traceability-topic-link-type/" +oldLinkType.getId().toString()+"/"+oldLinkType.getIcon().getId() + oldLinkType.getIcon().getExtension(),
							 oldLinkType.getColor(),
							 oldLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle() + "/" + oldLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getReverseTitle()));
				 }
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// The previous type goes under topicLinkType and the new one under toTopicLinkType. Only
		// the first key is preset, so toTopicLinkType is absent when the new type cannot be found.
		case TOPIC_LINK_UPDATE:
			 actionData.put("topicLinkType", "");
			 String updatedIconFtpFolder = "/universal-avatars/TRACEABILITY_TOPIC_LINK_TYPE/";
			 for (TopicFieldHistoryTraceabilityValue traceability : topicHistoryItem.getTopicFieldHistoryTraceabilityValues()) {
				 Topic updatedLinkTopic = topicService.get(traceability.getLinkedTopicId());
				 actionData.put("linkedTopicKey", updatedLinkTopic != null ? updatedLinkTopic.getKey() : "");
				 TopicLinkType oldLinkType = topicLinkTypeService.get(traceability.getOldLinkTypeId());
				 TopicLinkType newLinkType = topicLinkTypeService.get(traceability.getNewLinkTypeId());
				 // Each side is resolved on its own, so one deleted link type still lets the other
				 // side be shown.
				 if (oldLinkType != null) {
					 actionData.put("topicLinkType", new TopicHistoryFieldTraceabilityLinkData(
						oldLinkType.getAvatar() != null ? host + "/" + baseFolder + updatedIconFtpFolder + oldLinkType.getAvatar().getFileName() 
								: host + "/" + baseFolder + "/attachments/" + oldLinkType.getAccount().getId().toString() + "/traceability-topic-link-type/" +oldLinkType.getId().toString()+"/"+oldLinkType.getIcon().getId() + oldLinkType.getIcon().getExtension(), 
						oldLinkType.getColor(),
						oldLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle() + "/" + oldLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getReverseTitle()));
				 }
				 if (newLinkType != null) {
					 actionData.put("toTopicLinkType", new TopicHistoryFieldTraceabilityLinkData(
						newLinkType.getAvatar() != null ? host + "/" + baseFolder + updatedIconFtpFolder + newLinkType.getAvatar().getFileName() 
								: host + "/" + baseFolder + "/attachments/" + newLinkType.getAccount().getId().toString() + "/traceability-topic-link-type/" +newLinkType.getId().toString()+"/"+newLinkType.getIcon().getId() + newLinkType.getIcon().getExtension(), 
						newLinkType.getColor(),
						newLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle() + "/" + newLinkType.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getReverseTitle()));
				 }
			}
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			break;
		// Comment actions carry no details, only who acted and when.
		case TOPIC_COMMENT_ADD:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		case TOPIC_COMMENT_EDIT:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		case TOPIC_COMMENT_DELETE:
			returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt())));
			break;
		// Actions without a case here add nothing, so those records disappear from the page
		// without an error.
		default:
			break;
		}
		return returnedData;
	}

	/**
	 * Builds a test result status icon URL and re-reads the host and folder settings on every
	 * call. Default statuses take their avatar from EXECUTION_STATUS and custom ones from
	 * STATUS_FIELD. Without an avatar, the path is the account attachment folder, e.g.
	 * "h/b/attachments/<accountId>/test-result-status/<statusId>/<iconId><extension>".
	 */
	private String getTestResultStatusAvatarPath(Avatar avatar, TestResultStatus testResultStatus) {
		String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String iconFtpFolder = "/universal-avatars/STATUS_FIELD/";
		if(testResultStatus.isDefault()) {
			iconFtpFolder = "/universal-avatars/EXECUTION_STATUS/";
		}
		// The avatar argument only decides the branch; the file name is read from testResultStatus
		// itself. Every caller passes that status's own avatar, so the two agree.
		return avatar != null ? host + "/" + baseFolder + iconFtpFolder + testResultStatus.getAvatar().getFileName() 
				: host + "/" + baseFolder + "/attachments/" + testResultStatus.getAccount().getId().toString() + "/test-result-status/" +testResultStatus.getId().toString()+"/"+testResultStatus.getIcon().getId() + testResultStatus.getIcon().getExtension();
	}

	/**
	 * Describes a single field edit, using the shared map and list handed in by
	 * buildTopicHistoryData. It adds one entry unless the record has no edited field, or the field
	 * is an application-datasource type not handled below. fromValue and toValue change shape with
	 * the field type: lists of user or status objects, lists of option strings, or single strings.
	 */
	private List<TopicFieldHistoryData> buildTopicEditionActionData(User connectedUser, List<TopicFieldHistoryData> returnedData,
			TopicFieldHistory topicHistoryItem, String baseFolder, String host, String userFullname, String userAvatar,
			SimpleDateFormat dateFormatter, HashMap<String, Object> actionData) {

		// Placeholders so that both keys exist even when nothing below resolves a value.
		actionData.put("fromValue", "");
		actionData.put("toValue", "");
		
		// A record with no edited field produces no entry at all.
		TopicField topicField = topicHistoryItem.getEditedTopicField();
		if (topicField != null) {
			
			// Localized field title in the viewer's language, otherwise the first stored title; a
			// field with no titles fails on get(0).
			String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(), connectedUser.getLanguage()) != null ? 
					topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(), connectedUser.getLanguage()).getTitle() : 
						topicFieldService.getTitlesByFieldId(topicField.getId()).get(0).getTitle();
			
			String fieldTypeName = topicField.getFieldType().getName();
			actionData.put("topicFieldTypeName",  fieldTypeName);
			actionData.put("topicFieldTypeTitle",  fieldTitle);
			
			// Datasource fields store ids of other records, so each type needs its own lookup.
			// Only user lists, status lists, script fields and sprint lists are handled; other
			// datasource types add no entry.
			if (topicField.getFieldType().isApplicationDatasource()) {
				// Type names are compared case-insensitively against the enum constant names, so a
				// stored name in lower case still matches.
				if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name()) 
						|| topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {
					String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
					// Both single- and multi-choice user fields are returned as lists, so the
					// client reads one shape. Ids for deleted users are skipped.
					List<TopicFieldHistoryUserData> oldUsers = new ArrayList<>();
					List<TopicFieldHistoryUserData> newUsers = new ArrayList<>();
					for (TopicFieldHistoryUpdateOldIdValue fromValue : topicHistoryItem.getTopicHistoryUpdateOldIdValues()) {
						User oldUser = userService.get(fromValue.getOldIdValue());
						if (oldUser != null) {
							// Users with an avatar use the shared USER folder; others use their
							// uploaded photo under attachments/<accountId>/user/<userId>/, the
							// same rule as buildUserAvatarPath.
							oldUsers.add(new TopicFieldHistoryUserData(oldUser.getFullName(),
									oldUser.getAvatar() != null ? workingDirUser + oldUser.getAvatar().getFileName()
											: host + "/" + baseFolder + "/attachments/"
													+ oldUser.getAccount().getId().toString() + "/user/"
													+ oldUser.getId().toString() + "/" 
													+ oldUser.getPhoto().getId() + oldUser.getPhoto().getExtension()));
						}
					}
					
					for (TopicFieldHistoryUpdateNewIdValue toValue : topicHistoryItem.getTopicHistoryUpdateNewIdValues()) {
						User newUser = userService.get(toValue.getNewIdValue());
						if(newUser != null) {
							newUsers.add(new TopicFieldHistoryUserData(newUser.getFullName(),
									newUser.getAvatar() != null ? workingDirUser + newUser.getAvatar().getFileName()
											: host + "/" + baseFolder + "/attachments/"
													+ newUser.getAccount().getId().toString() + "/user/"
													+ newUser.getId().toString() + "/" 
													+ newUser.getPhoto().getId() + newUser.getPhoto().getExtension()));
						}
					}
					
					actionData.put("fromValue",  oldUsers);
					actionData.put("toValue",  newUsers);
					returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
					
				} else if(topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
					
					// Status icons use the shared STATUS_FIELD folder, or the uploaded icon under
					// attachments/<accountId>/status-field/<statusId>/ when the status has no
					// avatar.
					String workingDirStatus = host + "/" + baseFolder + "/universal-avatars/STATUS_FIELD/";
					List<TopicFieldHistoryStatusData> oldStatuses = new ArrayList<>();
					List<TopicFieldHistoryStatusData> newStatuses = new ArrayList<>();
					for(TopicFieldHistoryUpdateOldIdValue fromValue : topicHistoryItem.getTopicHistoryUpdateOldIdValues()) {
						TopicFieldStatus oldStatus = topicFieldStatusService.get(fromValue.getOldIdValue());
						if(oldStatus != null) {
							// Title in the viewer's language, otherwise the first stored title, as
							// with test result statuses.
							oldStatuses.add(new TopicFieldHistoryStatusData(
									topicFieldStatusService.getTitleByTopicFieldStatusIdAndLanguage(oldStatus.getId(), connectedUser.getLanguage()) != null ? 
											topicFieldStatusService.getTitleByTopicFieldStatusIdAndLanguage(oldStatus.getId(), connectedUser.getLanguage()).getTitle() : 
											topicFieldStatusService.getTitlesByFieldStatusId(oldStatus.getId()).get(0).getTitle(),
									oldStatus.getAvatar() != null ? workingDirStatus + oldStatus.getAvatar().getFileName()
											: host + "/" + baseFolder + "/attachments/"
													+ oldStatus.getAccount().getId().toString() + "/status-field/"
													+ oldStatus.getId().toString() + "/" 
													+ oldStatus.getIcon().getId() + oldStatus.getIcon().getExtension(),
													oldStatus.getColor()));
						}
					}
					
					for(TopicFieldHistoryUpdateNewIdValue toValue : topicHistoryItem.getTopicHistoryUpdateNewIdValues()) {
						TopicFieldStatus newStatus = topicFieldStatusService.get(toValue.getNewIdValue());
						if(newStatus != null) {
							newStatuses.add(new TopicFieldHistoryStatusData(
									topicFieldStatusService.getTitleByTopicFieldStatusIdAndLanguage(newStatus.getId(), connectedUser.getLanguage()) != null ? 
											topicFieldStatusService.getTitleByTopicFieldStatusIdAndLanguage(newStatus.getId(), connectedUser.getLanguage()).getTitle() : 
											topicFieldStatusService.getTitlesByFieldStatusId(newStatus.getId()).get(0).getTitle(),
									newStatus.getAvatar() != null ? workingDirStatus + newStatus.getAvatar().getFileName()
											: host + "/" + baseFolder + "/attachments/"
													+ newStatus.getAccount().getId().toString() + "/status-field/"
													+ newStatus.getId().toString() + "/" 
													+ newStatus.getIcon().getId() + newStatus.getIcon().getExtension(),
													newStatus.getColor()));
						}
					}
					
					actionData.put("fromValue",  oldStatuses);
					actionData.put("toValue",  newStatuses);
					returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
				} else if(topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
					for(TopicFieldHistoryUpdateTextValue updateTextValue : topicHistoryItem.getTopicHistoryUpdateTextValues()) {
						actionData.put("fromValue",  updateTextValue.getOldTextValue());
						actionData.put("toValue",  updateTextValue.getNewTextValue());
					}
					returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
				} else if(topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
					 for(TopicFieldHistoryUpdateOldIdValue fromValue : topicHistoryItem.getTopicHistoryUpdateOldIdValues()){
						 Sprint oldSprint = sprintService.get(fromValue.getOldIdValue());
						 if(oldSprint != null) {
							 actionData.put("fromValue",  oldSprint.getName());
						 }
					 }
					 
					 for(TopicFieldHistoryUpdateNewIdValue toValue : topicHistoryItem.getTopicHistoryUpdateNewIdValues()){
						 Sprint newSprint = sprintService.get(toValue.getNewIdValue());
						 if (newSprint != null) {
							 actionData.put("toValue", newSprint.getName());
						 }
					 }
					 
					 returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
				}
			} else if(topicField.getFieldType().isList()) {
				List<String> oldValues = new ArrayList();
				List<String> newValues = new ArrayList();
				for(TopicFieldHistoryUpdateOldIdValue fromValue : topicHistoryItem.getTopicHistoryUpdateOldIdValues()) {
					TopicFieldListValue fieldListValue = topicFieldService.getValueById(fromValue.getOldIdValue());
					if(fieldListValue != null) {
						oldValues.add(fieldListValue.getValue());
					}
				}
				actionData.put("fromValue",  oldValues);
				
				for(TopicFieldHistoryUpdateNewIdValue toValue : topicHistoryItem.getTopicHistoryUpdateNewIdValues()) {
					TopicFieldListValue fieldListValue = topicFieldService.getValueById(toValue.getNewIdValue());
					if(fieldListValue != null) {
						newValues.add(fieldListValue.getValue());
					}
				}
				actionData.put("toValue",  newValues);
				returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar,topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			} else {
				for(TopicFieldHistoryUpdateTextValue updateTextValue : topicHistoryItem.getTopicHistoryUpdateTextValues()) {
					actionData.put("fromValue",  updateTextValue.getOldTextValue());
					actionData.put("toValue",  updateTextValue.getNewTextValue());
				}
				returnedData.add(new TopicFieldHistoryData(userFullname, userAvatar, topicHistoryItem.getAction(), dateFormatter.format(topicHistoryItem.getCreatedAt()), actionData));
			}
		}
		
		return returnedData;
	}
	
	/**
	 * Returns the public image URL for a user and re-reads both settings on each call. With an
	 * avatar it is host/folder/universal-avatars/USER/<fileName>. Otherwise it is
	 * host/folder/attachments/<accountId>/user/<userId>/<photoId><extension>, e.g.
	 * "h/b/attachments/<accountId>/user/<userId>/<photoId>.png".
	 */
	public String buildUserAvatarPath(User user) {
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
		// The fallback branch reads the photo, so a user with neither an avatar nor a photo fails
		// here.
		return user.getAvatar() != null ? workingDirUser + user.getAvatar().getFileName()
				: host + "/" + baseFolder + "/attachments/"
										+ user.getAccount().getId().toString() + "/user/"
										+ user.getId().toString() + "/" 
										+ user.getPhoto().getId() + user.getPhoto().getExtension();
	}
	
}
