package com.ralvetro.qacoverage.rest.topic;
import com.ralvetro.qacoverage.persistence.enums.DefaultTopicFields;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldAssigneeData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicFieldScriptData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldStatusValueData;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicDefaultFieldService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;

import io.swagger.annotations.Api;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/topic")
@CrossOrigin("*")
@Api(value = "/topic")
public class TopicController {
	@Autowired
	private TopicService topicService;

	@Autowired
	private SystemParameterService systemParameterService;

	@Autowired
	private TopicFieldService topicFieldService;

	/**
	 * Account whose system parameters supply the FTP host and folder for photo links.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	@Autowired
	private TopicDefaultFieldService topicDefaultFieldService;

	@Autowired
	private ResourceBundleMessageSource messageSource;

	@Autowired
	private TopicFieldHistoyService topicFieldHistoryService;

	private List<String> getRelatedSprintStatuses(Topic topic) {
		List<String> relatedStatuses = new ArrayList<>();
		TopicScreen topicScreenSelected = topic.getProject().getProjectMenuSchema().getProjectMenuTopicCategoryScreens()
				.stream().filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
				.map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen)
				.findFirst().orElse(null);
		if (topicScreenSelected != null) {
			TopicField statusField = topicScreenSelected.getVisibleTopicFields().stream()
					.filter(field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
					.findAny().get();
			statusField.getTopicFieldStatusListValue()
					.forEach(item -> relatedStatuses.add(item.getTopicFieldStatus().getId().toString()));
		}
		return relatedStatuses;
	}
	

	/**
	 * A listing of a top-level topic follows the user's list view columns and ignores topicFields.
	 * Subtask listings and detail views follow topicFields instead. Output order matches input
	 * order, and empty input gives an empty list.
	 */
	public List<TopicItemFieldValueData> buildFieldValueData(Topic topic, User connectedUser,
			boolean isForListingDisplay, List<TopicField> topicFields, List<TopicListViewColumn> listColumns,
			boolean isForSubTask)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		List<TopicItemFieldValueData> topicItemFieldValueDataList = new ArrayList<>();
		if (isForListingDisplay) {
			if (!isForSubTask) {
				for (TopicListViewColumn listColumn : listColumns) {
					topicItemFieldValueDataList.add(buildTopicFieldDataUsingListViewColumn(listColumn, connectedUser,
							topic, isForListingDisplay));
				}
			} else {
				for (TopicField topicField : topicFields) {
					topicItemFieldValueDataList
							.add(buildFieldValueItemData(topicField, connectedUser, topic, isForListingDisplay));
				}
			}
		} else {
			for (TopicField topicField : topicFields) {
				topicItemFieldValueDataList
						.add(buildFieldValueItemData(topicField, connectedUser, topic, isForListingDisplay));
			}
		}
		return topicItemFieldValueDataList;
	}

	private TopicItemFieldValueData buildFieldValueItemData(TopicField topicField, User connectedUser, Topic topic,
			boolean isForListingDisplay) {
		return getTopicFieldData(topic, topicField, connectedUser, isForListingDisplay);
	}

	private TopicItemFieldValueData buildTopicFieldDataUsingListViewColumn(TopicListViewColumn listColumn,
			User connectedUser, Topic topic, boolean isForListingDisplay)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// getTopicFieldId holds a TopicField id for custom columns and a TopicDefaultField id for
		// default columns.
		if (!listColumn.isDefaultField()) {
			TopicField topicField = topicFieldService.get(listColumn.getTopicFieldId());
			// A custom column shows a value only when its field is visible on the screen chosen
			// for the topic's project and category. Otherwise the branch below returns just the
			// title and type.
			if (getProjectMenuScreen(topic.getProject(), topic.getTopicCategory().getName(), topic)
					.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields().stream()
					.anyMatch(field -> field.isEqualTo(topicField))) {
				return getTopicFieldData(topic, topicField, connectedUser, true);
			}
			// Field is not visible on the topic's screen: only its title and type are returned
			String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(),
					connectedUser.getLanguage()) != null
					? topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(), connectedUser.getLanguage())
							.getTitle()
					: topicFieldService.getTitlesByFieldId(topicField.getId()).get(0).getTitle();
			return new TopicItemFieldValueData(null, topicField.getFieldType().getName(), fieldTitle, List.of());
		} else {

			return getDefaultTopicFieldData(topic, topicDefaultFieldService.get(listColumn.getTopicFieldId()),
					connectedUser);
		}
	}

	private TopicItemFieldValueData getDefaultTopicFieldData(Topic topic, TopicDefaultField topicDefaultField,
			User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Default field titles come from the message bundle, keyed by the field name and localized
		// to the user's language code.
		String fieldTitle = messageSource.getMessage(topicDefaultField.getName(), null,
				new Locale(connectedUser.getLanguage().getCode()));
		// The default field's name must match a DefaultTopicFields constant exactly, or valueOf
		// throws IllegalArgumentException.
		switch (DefaultTopicFields.valueOf(topicDefaultField.getName())) {
		case CREATED_BY:
			// Photo links use the FTP parameters of the configured default account, not the
			// topic's account. With host "h" and folder "f", an avatar "a.png" gives
			// "h/f/universal-avatars/USER/a.png". Without an avatar the link is
			// "h/f/attachments/<accountId>/user/<userId>/<photoId><extension>", with the extension
			// appended directly.
			String baseFolder = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
			String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
			User createdBy = topic.getUser();
			String assignedUserPhoto = createdBy.getAvatar() != null
					? workingDirUser + createdBy.getAvatar().getFileName()
					: host + "/" + baseFolder + "/attachments/"
							+ createdBy.getAccount().getId().toString()
							+ "/user/" + createdBy.getId().toString() + "/"
							+ createdBy.getPhoto().getId() + createdBy.getPhoto().getExtension();
			TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(topic.getUser().getId().toString(),
					createdBy.getId().toString(), createdBy.getFullName(), assignedUserPhoto);
			// The trailing flag is true for the creator here and false for the single-choice user
			// field.
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle, List.of(topic.getUser().getId().toString()), assigneeData, true);
		case LINKED_JIRA:
			List<String> issuesIds = new ArrayList<>();
			for (JiraLink jiraLink : topic.getJiraLinks()) {
				// The empty-string concatenation turns the issue id into text and would turn a
				// null into "null".
				issuesIds.add("" + jiraLink.getIssueId());
			}
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(),
					topicDefaultField.getName(), fieldTitle, issuesIds);
		case LINKED_AZURE_DEVOPS:
			List<String> workItemsIds = new ArrayList<>();
			for (AzureDevopsLink azureLink : topic.getAzureLinks()) {
				workItemsIds.add("" + azureLink.getWorkItemId());
			}
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(),
					topicDefaultField.getName(), fieldTitle, workItemsIds);
		case LINKED_REQUIREMENT:
			// This overload takes the linked data before the title, unlike the surrounding cases,
			// and METRICS below puts its data before the name. The overload is picked by argument
			// types, so keep each argument order as written.
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					getLinkedRequirementsData(topic, connectedUser), fieldTitle);
		case LINKED_TEST_CASE:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					getLinkedTestCasesData(topic, connectedUser), fieldTitle);
		case LINKED_TICKET:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					getLinkedTicketsData(topic, connectedUser), fieldTitle);
		case METRICS:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(),
					getUsedTestResultStatusesData(topic), topicDefaultField.getName(), fieldTitle);
		// The key and version are each sent as a one-element list.
		case TOPIC_KEY:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle, List.of(topic.getKey()));
		case TOPIC_VERSION:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle, List.of("" + topic.getVersion()));
		// Any other default field is returned with no value.
		default:
			return new TopicItemFieldValueData(topicDefaultField.getId().toString(), topicDefaultField.getName(),
					fieldTitle);
		}
	}

	private TopicItemFieldValueData getTopicFieldData(Topic topic, TopicField topicField, User connectedUser,
			boolean isForListingDisplay) {
		String fieldTypeName = topicField.getFieldType().getName();
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe and
		// this controller is shared. Dates are shown in the viewer's account time zone; an unknown
		// zone id makes TimeZone.getTimeZone fall back to GMT.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		// The title in the user's language is preferred, falling back to the first stored title.
		// At least one title must exist for the field.
		String fieldTitle = topicFieldService.getTitleByFieldIdAndLanguage(topicField.getId(),
				connectedUser.getLanguage()) != null
						? topicFieldService
								.getTitleByFieldIdAndLanguage(topicField.getId(), connectedUser.getLanguage()).getTitle()
						: topicFieldService.getTitlesByFieldId(topicField.getId()).get(0).getTitle();
		// Type names are matched case-insensitively against the enum names, and the first matching
		// branch wins.
		if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATION_DATE.name())) {
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(dateFormatter.format(topic.getCreatedAt())));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.CREATED_BY.name())) {
			String baseFolder = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
			String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
			String assignedUserPhoto = topic.getUser().getAvatar() != null
					? workingDirUser + topic.getUser().getAvatar().getFileName()
					: host + "/" + baseFolder + "/attachments/"
							+ topic.getUser().getAccount().getId().toString()
							+ "/user/" + topic.getUser().getId().toString() + "/"
							+ topic.getUser().getPhoto().getId() + topic.getUser().getPhoto().getExtension();
			TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(topic.getUser().getId().toString(),
					topic.getUser().getId().toString(), topic.getUser().getFullName(), assignedUserPhoto);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(topic.getUser().getId().toString()), assigneeData, true);
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.FOLDER_FIELD.name())) {
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of(topic.getFolder().getPath()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.UPDATE_DATE.name())) {
			// A missing update date yields a single empty string, not an empty list.
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					topic.getUpdatedAt() != null
							? List.of(
									dateFormatter.format(topic.getUpdatedAt()))
							: List.of(""));
		} else if (topicField.getFieldType().getName()
				.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_MULTIPLE_CHOICE.name())) {
			List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, topicField);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
			List<TopicFieldPrivateUser> users = topicService.getTopicFieldPrivateUsers(topic, topicField);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.ACTIVITY_COMMENT.name())) {
			List<TopicFieldComment> comments = topicService.getTopicFieldComments(topic, topicField);
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					comments.stream().map(i -> i.getId().toString()).collect(Collectors.toList()));
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.TOPIC_HISTORY.name())) {
			return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
					List.of());
		} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SCRIPT_FIELD.name())) {
			// With no stored script an empty TopicFieldScriptData is returned, so the client
			// always receives a script object. A stored script is expected to have a height.
			TopicFieldScript topicFieldScript = topicService.getTopicFieldScript(topic, topicField);
			if (topicFieldScript != null) {
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						new TopicFieldScriptData(topicFieldScript.getId().toString(),
								topicFieldScript.getScriptLanguage(), topicFieldScript.getScript(),
								topicFieldScript.getHeight().intValue()));
			} else {
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						new TopicFieldScriptData());
			}

		} else {
			if (topicField.getFieldType().getName()
					.equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())) {
				List<TopicFieldUser> users = topicService.getTopicFieldSelectedUsers(topic, topicField);
				// Only the first selected user gets assignee details, and only if that user is
				// enabled. Every selected id is still listed either way.
				if (!users.isEmpty() && users.get(0).getSelectedUser().isEnabled()) {
					String baseFolder = systemParameterService
							.getByNameAndAccountName("ftp_folder_path", defaultAccountName)
							.getValue();
					String host = systemParameterService
							.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
					String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
					TopicFieldUser assignedUser = users.get(0);
					String assignedUserPhoto = assignedUser.getSelectedUser().getAvatar() != null
							? workingDirUser + assignedUser.getSelectedUser().getAvatar().getFileName()
							: host + "/" + baseFolder + "/attachments/"
									+ assignedUser.getSelectedUser().getAccount().getId().toString() + "/user/"
									+ assignedUser.getSelectedUser().getId().toString() + "/"
									+ assignedUser.getSelectedUser().getPhoto().getId()
									+ assignedUser.getSelectedUser().getPhoto().getExtension();
					// The first id is the TopicFieldUser link id, not the user id. CREATED_BY
					// passes the user id twice.
					TopicFieldAssigneeData assigneeData = new TopicFieldAssigneeData(
							assignedUser.getId().toString(), assignedUser.getSelectedUser().getId().toString(),
							assignedUser.getSelectedUser().getFullName(), assignedUserPhoto);
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							users.stream().map(i -> i.getSelectedUser().getId().toString())
									.collect(Collectors.toList()),
							assigneeData, false);
				}
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						users.stream().map(i -> i.getSelectedUser().getId().toString()).collect(Collectors.toList()),
						new TopicFieldAssigneeData(), false);
			} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
				List<SprintTopic> sprintTopic = topic.getTopicSelectedSprints();
				return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
						sprintTopic.stream().map(i -> i.getSprint().getId().toString())
								.collect(Collectors.toList()));
			} else if (topicField.getFieldType().getName()
					.equalsIgnoreCase(TopicFieldTypes.JENKINS_CONNECTOR_FIELD.name())) {
				// True only when a Jenkins connection exists and has no builds yet. With no
				// connection the value is false.
				if (topic.getTestRunJenkinsConnection() != null
						&& topic.getTestRunJenkinsConnection().getTestRunJenkinsBuilds().isEmpty()) {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							Boolean.valueOf(true));
				} else {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							Boolean.valueOf(false));
				}
			} else if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name())) {
				List<TopicFieldValue> values = topicService.getFieldValues(topic, topicField);
				// No stored value returns the field without values. A detail view gets every
				// selected status value id, while a listing gets only the first value, expanded
				// with its status data and order.
				if (values.isEmpty()) {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle);
				} else if (!isForListingDisplay) {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							values.stream().map(i -> i.getTopicFieldStatusListValue().getId().toString())
									.collect(Collectors.toList()));
				} else {
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle, null,
							new TopicFieldStatusValueData(values.get(0).getTopicFieldStatusListValue().getId().toString(),
									buildTopicFieldStatusData(
											values.get(0).getTopicFieldStatusListValue().getTopicFieldStatus(),
											connectedUser),
									values.get(0).getTopicFieldStatusListValue().getOrder()));
				}
			} else {
				// List-type fields report the ids of the chosen list values. Every other type
				// reports the raw stored strings.
				if (topicField.getFieldType().isList()) {
					List<TopicFieldValue> values = topicService.getFieldValues(topic, topicField);
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							values.stream().map(i -> i.getTopicFieldListValue().getId().toString())
									.collect(Collectors.toList()));
				} else {
					List<TopicFieldValue> values = topicService.getFieldValues(topic, topicField);
					return new TopicItemFieldValueData(topicField.getId().toString(), fieldTypeName, fieldTitle,
							values.stream().map(TopicFieldValue::getFieldValue).collect(Collectors.toList()));
				}
			}
		}
	}

	private Topic saveNewTopic(User connectedUser, TopicFolder topicFolder, TopicType topicType,
			List<TopicItemFieldValueData> fieldsValues, String topicCategory) {
		// Project and category come from the folder, so the topic always lands in its folder's
		// project. The version starts at 1 and the order goes one past the last in the folder; a
		// last order of 7 gives 8.
		Topic newTopic = new Topic(
				topicService.generateTopicKey(topicFolder.getProject(), topicFolder.getTopicCategory(),
						topicCategory),
				1, topicService.getLastTopicOrderByParentTopicFolder(topicFolder) + 1, connectedUser,
				topicFolder.getProject(), topicFolder, topicFolder.getTopicCategory(), topicType, true);
		// Field values are applied before the first save so they are persisted together with the
		// topic.
		newTopic = prepareNewTopicValues(newTopic, fieldsValues, connectedUser);
		newTopic = topicService.save(newTopic);
		// History is written after the save so the record points at the persisted topic.
		topicFieldHistoryService
				.save(new TopicFieldHistory(connectedUser, newTopic, TopicFieldHistoryActions.TOPIC_CREATION.name()));
		return newTopic;
	}
}
