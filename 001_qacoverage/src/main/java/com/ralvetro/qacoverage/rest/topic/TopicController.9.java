package com.ralvetro.qacoverage.rest.topic;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumn;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSetting;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintSource;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.SprintSource;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.AzureLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.JiraLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicLinkedItemData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicTestResultStatusData;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicOrderService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.TopicTraceabilityService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;

import io.swagger.annotations.Api;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/topic")
@CrossOrigin(value = "*")
@Api(value = "/topic")
public class TopicController {

	@Autowired
	private TopicService topicService;

	@Autowired
	private TopicCategoryService topicCategoryService;

	@Autowired
	private SystemParameterService systemParameterService;

	@Autowired
	private TestRunTestCaseService testRunTestCaseService;

	@Value("${account.default}")
	private String defaultAccountName;

	@Autowired
	private ProjectMenuSchemaService projectMenuService;

	@Autowired
	private TestResultStatusService testResultStatusService;

	@Autowired
	private TopicTraceabilityService topicTraceabilityService;

	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	@Autowired
	private SprintColumnService sprintColumnService;

	@Autowired
	private TopicOrderService topicOrderService;

	private TopicDataList buildTopicsByProjectListData(int page, int limit, Project project, String topicCategory,
			String filter, String search, User connectedUser)
			throws MisconfigurationException, InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Pages arrive 1-based and the service expects 0-based, so page 1 becomes 0.
		final int selectedPage = page - 1;
		int total = 0;
		List<Topic> topics = new ArrayList<>();
		// Under a SAAS license the upper-cased name is used as is. Under any other license it is
		// encoded with the original machine id so it matches the stored category names. The checks
		// further down encode only for ON_PREMISE.
		final String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
				? topicCategory.toUpperCase()
				: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
						this.licenseConfig.getOriginalMachineId());

		final TopicCategory topicCat = this.topicCategoryService.getTopicCategoryByName(categoryName);
		final TopicOrder order = this.topicOrderService.getByUserAndCategoryAndProject(connectedUser, topicCat, project);
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			// Both the plain upper-cased category and the license-dependent name are passed on.
			// The total counts every match, not only this page.
			topics = this.topicService.getAllPerPageAndKeyword(selectedPage, limit, search, project,
					topicCategory.toUpperCase(), categoryName, order);
			total = this.topicService.countAllByKeyword(search, project, categoryName);
		} else {
			topics = this.topicService.getAllPerPage(selectedPage, limit, project,
					topicCategory.toUpperCase(), categoryName, order);
			total = this.topicService.countAll(project, categoryName);
		}
		return new TopicDataList(total, this.buildTopicsDataList(project, topicCategory, topics, connectedUser, true, false));
	}

	/**
	 * Any exception raised while building, including a missing system parameter or a null
	 * reference, is reported as PROJECT_MISCONFIGURED with BAD_REQUEST.
	 */
	public TopicData buildTopicDataItem(Topic topic, User connectedUser, boolean showMandatoryFieldsOnly,
			final boolean isForListingDisplay, List<TopicField> topicFields, List<TopicListViewColumn> listColumns,
			boolean isForSubTask)
			throws MisconfigurationException {
		try {
			System.out.println("build response data topic");
			// Both FTP parameters are read from the default account. For example, host "h" and
			// folder "p" give "h/p/universal-avatars/TOPIC_TYPE/".
			final String workingDir = this.systemParameterService
					.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue() + "/"
					+ this.systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName)
							.getValue()
					+ "/universal-avatars/" + "TOPIC_TYPE" + "/";
			boolean isLinkedToTestRun = false;
			String bckCat = TopicCategories.BACKLOG.name();
			if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				bckCat = LicenseValuesCryptor.sha1Encode(bckCat, this.licenseConfig.getOriginalMachineId());
			}
			// A backlog topic counts as linked to a test run when any test run test case
			// references any topic with the same key in the same account.
			if (topic.getTopicCategory().getName().equalsIgnoreCase(bckCat) && !this.testRunTestCaseService
					.getTestRunTestCaseListByLinkedTicketIn(
							this.topicService.getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName()))
					.isEmpty()) {
				isLinkedToTestRun = true;
			}

			final List<JiraLinkedItemData> jiraIssues = new ArrayList<>();
			for (final JiraLink jiraLink : topic.getJiraLinks()) {
				jiraIssues.add(new JiraLinkedItemData(jiraLink.getIssueId(), jiraLink.getTopicLinkType().getColor(),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? jiraLink.getTopicLinker().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										jiraLink.getTopicLinker().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						"JIRA", jiraLink.getTopicLinkType()
								.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle()));
			}

			final List<AzureLinkedItemData> workItemsIds = new ArrayList<>();
			for (final AzureDevopsLink azureLink : topic.getAzureLinks()) {
				// The work item id is parsed as an integer. A non-numeric id throws and ends up as
				// the misconfiguration error.
				workItemsIds.add(new AzureLinkedItemData(Integer.valueOf(azureLink.getWorkItemId()),
						azureLink.getTopicLinkType().getColor(),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? azureLink.getTopicLinker().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										azureLink.getTopicLinker().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						"AZURE", azureLink.getTopicLinkType()
								.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle()));
			}

			// A topic with no private users is public. It is private for the connected user only
			// when that list is non-empty and isPrivateFor holds.
			final boolean isPrivateForConnectedUser = !topic.getTopicPrivateUsers().isEmpty()
					&& topic.isPrivateFor(connectedUser);
			final boolean isPublic = topic.getTopicPrivateUsers().isEmpty();

			// The topic type avatar falls back to an empty string when there is none. Only the
			// first selected sprint's id is sent, or null when none is selected.
			TopicData returnedData = new TopicData(topic.getId().toString(), topic.getVersion(), topic.getKey(),
					topic.getTopicType().getId().toString(), topic.getTopicType().getName(),
					topic.getTopicType().getAvatar() != null ? workingDir + topic.getTopicType().getAvatar().getFileName()
							: "",
					topic.getUser().getFullName(), topic.getUser().getId().toString(), buildUserAvatarPath(topic),
					topic.getOrder(), buildFieldValueData(topic, connectedUser, isForListingDisplay, topicFields,
							listColumns, isForSubTask),
						this.getRelatedSprintStatuses(topic), this.getTopicSprintStatusColumnCategory(topic),
					(topic.getTopicSelectedSprints() != null && !topic.getTopicSelectedSprints().isEmpty())
							? topic.getTopicSelectedSprints().get(0).getSprint().getId().toString()
							: null,
					topic.getFolderPath(), topic.getFolder().getTopicsCount(connectedUser), isLinkedToTestRun,
					jiraIssues, workItemsIds, isPrivateForConnectedUser, isPublic);
			String trCat = TopicCategories.TEST_RUN.name();
			if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				trCat = LicenseValuesCryptor.sha1Encode(trCat, this.licenseConfig.getOriginalMachineId());
			}
			// Only test run topics get the per-status summary of their test cases.
			if (topic.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
				returnedData.setUsedTestResultStatuses(this.getUsedTestResultStatusesData(topic));
			}
			// Linked topics are resolved only for listing display, and never for test runs.
			if (isForListingDisplay && !topic.getTopicCategory().getName().equalsIgnoreCase(trCat)) {
				returnedData = this.setLinkedTopicsIfExist(topic, returnedData, connectedUser);
			}

			System.out.println("fininsh build response data topic");
			return returnedData;
		} catch (final Exception e) {
			e.printStackTrace();
			throw new MisconfigurationException(HttpStatus.BAD_REQUEST,
					TopicControllerResponseMessages.PROJECT_MISCONFIGURED.name());
		}
	}

	public List<TopicLinkedItemData> getLinkedRequirementsData(Topic topic, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Under ON_PREMISE the category name is encoded with the machine id before lookup, the
		// same as for backlog and test case links.
		String rqCat = TopicCategories.REQUIREMENT.name();
		if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			rqCat = LicenseValuesCryptor.sha1Encode(rqCat, this.licenseConfig.getOriginalMachineId());
		}
		final List<TopicTopicLink> linkedTopics = this.topicTraceabilityService
				.getTopicsLinkedToTopicByTopicCategory(topic, rqCat);
		return this.buildLinkedTopicsData(linkedTopics, connectedUser, false, topic.getTopicCategory());
	}

	public List<TopicLinkedItemData> getLinkedTicketsData(Topic topic, User connectedUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		String bckCat = TopicCategories.BACKLOG.name();
		if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			bckCat = LicenseValuesCryptor.sha1Encode(bckCat, this.licenseConfig.getOriginalMachineId());
		}
		final List<TopicTopicLink> linkedTopics = this.topicTraceabilityService
				.getTopicsLinkedToTopicByTopicCategory(topic, bckCat);
		return this.buildLinkedTopicsData(linkedTopics, connectedUser, false, topic.getTopicCategory());
	}

	public List<TopicLinkedItemData> getLinkedTestCasesData(Topic topic, User connectedUser)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		String tcCat = TopicCategories.TEST_CASE.name();
		if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			tcCat = LicenseValuesCryptor.sha1Encode(tcCat, this.licenseConfig.getOriginalMachineId());
		}
		final List<TopicTopicLink> linkedTopics = this.topicTraceabilityService
				.getTopicsLinkedToTopicByTopicCategory(topic, tcCat);
		// Only test case links are built with isTestCase set, so only they carry the last
		// execution status and color.
		return this.buildLinkedTopicsData(linkedTopics, connectedUser, true, topic.getTopicCategory());
	}

	private List<TopicLinkedItemData> buildLinkedTopicsData(List<TopicTopicLink> linkedTopics, User connectedUser,
			boolean isTestCase, TopicCategory topicCategory) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		final List<TopicLinkedItemData> returnedList = new ArrayList<>();
		for (final TopicTopicLink topicTopicLink : linkedTopics) {
			// A link may point either way. When the linker has the given category, the other end
			// (the linked topic) is shown; otherwise the linker is. The title vs reverse title
			// choice below follows the same test.
			final Topic linkedTopic = topicTopicLink.getTopicLinker().getTopicCategory().isEqualTo(topicCategory)
					? topicTopicLink.getTopicLinked()
					: topicTopicLink.getTopicLinker();
			// Links whose chosen end is null are skipped.
			if (linkedTopic != null) {
				String lastTestCaseExecutionStatus = "";
				String lastTestCaseExecutionColor = "";
				if (isTestCase) {
					final TestResultStatus lastTestCaseExecution = this.testRunTestCaseService.getLastTestExecutionStatus(linkedTopic);
					// A linked test case never executed gets an empty status and color.
					lastTestCaseExecutionStatus = (lastTestCaseExecution != null) ? lastTestCaseExecution.getTestResultStatusTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle() : "";
					lastTestCaseExecutionColor = (lastTestCaseExecution != null) ? lastTestCaseExecution.getColor() : "";
				}
				final boolean isPrivateForConnectedUser = !linkedTopic.getTopicPrivateUsers().isEmpty()
						&& linkedTopic.isPrivateFor(connectedUser);
				final boolean isPublic = linkedTopic.getTopicPrivateUsers().isEmpty();
				returnedList.add(new TopicLinkedItemData(linkedTopic.getId().toString(), linkedTopic.getKey(),
						this.topicService.getTitle(linkedTopic),
						this.topicService.getTopicFieldStatusValue(linkedTopic).getTopicFieldStatus()
								.getTopicFieldStatusTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle(),
						linkedTopic.getTopicType().getName(), lastTestCaseExecutionStatus,
						lastTestCaseExecutionColor, topicTopicLink.getTopicLinkType().getColor(),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? topicTopicLink.getTopicLinker().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										topicTopicLink.getTopicLinker().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
								? topicTopicLink.getTopicLinked().getTopicCategory().getName()
								: LicenseValuesCryptor.sha1Encode(
										topicTopicLink.getTopicLinked().getTopicCategory().getName(),
										this.licenseConfig.getOriginalMachineId()),
						topicTopicLink.getTopicLinker().getTopicCategory().isEqualTo(topicCategory)
								? topicTopicLink.getTopicLinkType()
										.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode())
										.getTitle()
								: topicTopicLink.getTopicLinkType()
										.getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode())
										.getReverseTitle(),
						isPrivateForConnectedUser, isPublic));
			}
		}
		return returnedList;
	}

	public String buildUserAvatarPath(Topic topic) {
		final String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", this.defaultAccountName)
				.getValue();
		final String baseFolder = this.systemParameterService
				.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
		final String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
		// Without an avatar, the user's photo under the account attachments is used:
		// host/folder/attachments/<account id>/user/<user id>/<photo id><extension>. The extension
		// is appended right after the photo id with no separator added here.
		final String avatar = topic.getUser().getAvatar() != null
				? workingDirUser + topic.getUser().getAvatar().getFileName()
				: host + "/" + baseFolder + "/attachments/" + topic.getAccount().getId().toString() + "/user/"
						+ topic.getUser().getId().toString() + "/" + topic.getUser().getPhoto().getId()
						+ topic.getUser().getPhoto().getExtension();
		return avatar;
	}

	public List<TopicTestResultStatusData> getUsedTestResultStatusesData(Topic topic) {
		final List<TopicTestResultStatusData> usedTestResultStatusesData = new ArrayList<>();
		final Comparator<TestResultStatus> comp = Comparator.comparing(TestResultStatus::getOrder);
		// Statuses are sorted by their order before the duplicate ids are dropped. Each used
		// status therefore appears once, in status order.
		this.testRunTestCaseService.getByTestRun(topic).stream().map(TestRunTestCase::getOverallStatus).sorted(comp)
				.map(AbstractEntity::getId).distinct().forEachOrdered(uuid -> {
					final TestResultStatus status = this.testResultStatusService.get(uuid);
					// The title comes from the account language when one exists, otherwise from
					// the status's first title.
					final String statusTitle = this.testResultStatusService
							.getTitleByTestResultStatusIdAndLanguage(uuid,
									topic.getAccount().getLanguage()) != null
											? this.testResultStatusService
													.getTitleByTestResultStatusIdAndLanguage(uuid,
															topic.getAccount().getLanguage())
													.getTitle()
											: status.getTestResultStatusTitles().get(0).getTitle();
					// Each status carries the number of this run's test cases that have it.
					usedTestResultStatusesData.add(new TopicTestResultStatusData(uuid.toString(), statusTitle,
							status.getColor(),
							this.testRunTestCaseService.countTestCasesByTestRunAndStatus(topic, status)));
				});
		return usedTestResultStatusesData;
	}

	/**
	 * Returns an empty string when the project has no sprint setting, when the topic's category is
	 * not a sprint source, or when the topic has no status list value.
	 */
	private String getTopicSprintStatusColumnCategory(Topic topic) {
		String category = "";
		final ProjectMenuSprintSetting sprintSetting = this.projectMenuService
				.getSprintSetting(topic.getProject().getProjectMenuSchema());
		if (sprintSetting != null && sprintSetting.getProjectMenuSprintSources().stream()
				.map(ProjectMenuSprintSource::getSprintSource).map(SprintSource::getTopicCategory)
				.filter(cat -> cat.isEqualTo(topic.getTopicCategory())).count() > 0L) {
			// Only the topic's first STATUS_LIST field value is considered.
			final TopicFieldStatus sprintTopicStatus = topic.getTopicValues().stream()
					.filter(v -> v.getTopicField().getFieldType().getName()
							.equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
					.map(TopicFieldValue::getTopicFieldStatusListValue).map(TopicFieldStatusListValue::getTopicFieldStatus)
					.findFirst().orElse(null);
			if (sprintTopicStatus != null) {
				final List<ProjectMenuSprintColumn> columns = sprintTopicStatus.getProjectMenuSprintColumnStatuses()
						.stream().filter(item -> item.getProjectMenuSprintColumn().getProjectMenuSprintSetting().isEqualTo(sprintSetting))
						.map(ProjectMenuSprintColumnStatus::getProjectMenuSprintColumn)
						.collect(Collectors.toList());
				// This getter writes data: when the topic's status sits in no column of this
				// sprint setting, it is attached to the setting's first column and saved. The
				// setting must therefore hold at least one column.
				if (columns.isEmpty()) {
					// No column of this sprint setting holds the status yet: attach it to the first column
					final ProjectMenuSprintColumn projectMenuSprintColumn = sprintSetting.getProjectMenuSprintColumns().get(0);
					final List<ProjectMenuSprintColumnStatus> statuses = this.sprintColumnService
							.getColumnStatuses(projectMenuSprintColumn);
					// Skipping a status the first column already holds keeps repeated calls from
					// adding the same status again.
					if (statuses.stream().map(ProjectMenuSprintColumnStatus::getTopicFieldStatus)
							.noneMatch(st -> st.isEqualTo(sprintTopicStatus))) {
						// The new status goes after the column's last one: if the last order is 3,
						// this one gets 4.
						final ProjectMenuSprintColumnStatus status = new ProjectMenuSprintColumnStatus(
								this.sprintColumnService.getLastColumnStatusOrder(projectMenuSprintColumn) + 1,
								projectMenuSprintColumn, sprintTopicStatus);
						this.sprintColumnService.saveColumnStatus(status);
					}
					category = projectMenuSprintColumn.getSprintColumnCategory().getName();
				} else {
					// If the status sits in several columns of this setting, the first column
					// found decides the category.
					category = columns.get(0).getSprintColumnCategory().getName();
				}
			}
		}
		return category;
	}


}
