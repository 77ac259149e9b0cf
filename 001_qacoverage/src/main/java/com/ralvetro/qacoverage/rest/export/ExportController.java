/*
 * Serves the /export REST endpoints: field lists for chosen topics, starting topic and test-run
 * exports, and reporting export progress and exported file locations. Each endpoint resolves the
 * connected user, validates the category and project, and checks the user holds MANAGE_ or VIEW_
 * rights on that category. It then expands the "all" marker into the topics of the whole project
 * or of one folder. Topic exports pass through checkDataToExport, then exportTopics, which builds
 * a grouped map with prepareDataToExport and hands it to ExportService together with a newly saved
 * IN_PROGRESS status record. Clients then poll getExportedTopicStatus with that record's id; once
 * the export has terminated, it returns the same kind of file URL that getExportedMedia builds.
 */
package com.ralvetro.qacoverage.rest.export;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicExportStatuses;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicExportStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.export.dto.ExportControllerResponseMessages;
import com.ralvetro.qacoverage.rest.export.dto.ExportTestRunData;
import com.ralvetro.qacoverage.rest.export.dto.ExportTopicData;
import com.ralvetro.qacoverage.rest.export.dto.ExportTopicTypeFieldsData;
import com.ralvetro.qacoverage.rest.export.dto.ExportedFileData;
import com.ralvetro.qacoverage.rest.media.dto.MediaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.run.dto.TestRunControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.export.ExportService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.run.TestRunMailSupportedFields;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.user.UserService;

import freemarker.template.TemplateException;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handlers report errors as a MessageResponseData carrying the name of an enum constant rather
 * than free text, and CrossOrigin("*") lets browser clients from any origin call them.
 */
@RestController
@RequestMapping({ "/export" })
@CrossOrigin("*")
public class ExportController {

	@Autowired
	private UserService userService;
	@Autowired
	private ExportService exportService;
	@Autowired
	private TopicService topicService;

	// Supplies the license type and machine id. Outside SAAS licensing, category names are looked
	// up in a sha1-encoded form built from these, so handlers compute the same encoded name before
	// querying categories.
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;
	@Autowired
	private TopicFieldService topicFieldService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private SystemParameterService systemParameterService;
	@Autowired
	private MediaService mediaService;
	@Autowired
	private AccountService accountService;
	@Autowired
	private TopicCategoryService topicCategoryService;
	@Autowired
	private TopicFolderService topicFolderService;

	// Returns the fields visible on the topic-type screens of the chosen topics, so a client can
	// pick export columns before calling the export endpoint.
	@ApiOperation(value = "Get common topic types fields of given topics")
	@PostMapping(value = "/{topicCategory}/project/{projectId}/folder/{folderId}/common-topic-fields", produces = { "application/json" })
	public ResponseEntity getCommonFieldsForTopics(@PathVariable String topicCategory, @PathVariable String projectId,
			@PathVariable String folderId, @RequestBody List<String> topicsIds)
			throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Resolved first because its id and language are needed for the authorization check and
		// for the field titles.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// EnumUtils.isValidEnum is case sensitive, so the path value is upper-cased first:
		// "test_run" becomes TEST_RUN and passes.
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		// An empty body is refused here because the "all" expansion below only happens when the
		// list contains that marker.
		if (topicsIds == null || topicsIds.isEmpty()) {
			return new ResponseEntity(new MessageResponseData(ExportControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Malformed UUIDs in the path or body make UUID.fromString throw IllegalArgumentException,
		// which is caught at the end and mapped to INVALID_DATA with status 400.
		try {
			Project project = projectService.get(UUID.fromString(projectId));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// A null result means the user may proceed; any non-null response is the rejection and
			// is returned unchanged. For the category "backlog" the accepted rights are
			// MANAGE_BACKLOG and VIEW_BACKLOG.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					project.getAccount(),
					projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// Category names are used as is on SAAS licenses and as a sha1 encoding keyed by the
			// machine id otherwise, so the lookup name must be built the same way.
			String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? topicCategory.toUpperCase()
					: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
							licenseConfig.getOriginalMachineId());
			List<Topic> topics = new ArrayList<>();
			// The "all" marker anywhere in the list replaces the whole list. It becomes every
			// topic of this category in the project, or the topics of the given folder when
			// folderId is not "all"; explicit ids sent alongside the marker are ignored.
			if (topicsIds.contains("all")) {
				if (folderId.equals("all")) {
					topics = topicService.getAllTopicsByProjectAndCategory(project,
							topicCategoryService.getTopicCategoryByName(categoryName));
				} else {
					TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
					if (topicFolder == null) {
						return new ResponseEntity(new MessageResponseData(
								TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
					}
					topics = topicFolder.getTopics();
				}
				// The ids are rebuilt from the collected topics, so the loop below re-fetches each
				// one and checks it against the project.
				topicsIds = topics.stream().map(item -> item.getId().toString()).collect(Collectors.toList());
			}
			// Stops at the first unknown id (NOT_FOUND) or the first topic that belongs to another
			// project (BAD_REQUEST).
			for (String topicId : topicsIds) {
				Topic topic = topicService.get(UUID.fromString(topicId));
				if (topic == null) {
					return new ResponseEntity(
							new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				} else {
					topics.add(topic);
					if (!topic.getProject().isEqualTo(project)) {
						return new ResponseEntity(
								new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_PROJECT.name()),
								HttpStatus.BAD_REQUEST);
					}
				}
			}
			// Field ids from every topic go into one set, so a field shared by several topics or
			// topic types is listed once.
			Set<UUID> fields = getCommonFields(topics, project);
			return new ResponseEntity(buildFieldsData(fields, connectedUser), HttpStatus.OK);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return new ResponseEntity(new MessageResponseData(ExportControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// Starts a topic export in the requested format and answers 201 with the status record's id,
	// which the client then polls.
	@ApiOperation(value = "Export Topics")
	@PostMapping(value = "/{topicCategory}/project/{projectId}/folder/{folderId}", produces = { "application/json" })
	public ResponseEntity exportTopics(@PathVariable String topicCategory, @PathVariable String projectId,
			@PathVariable String folderId, @RequestBody ExportTopicData exportTopicData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Besides IllegalArgumentException for bad UUIDs, any other exception thrown by validation
		// or by the export is reported as EXPORTING_ERROR with status 400.
		try {
			Project project = projectService.get(UUID.fromString(projectId));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					project.getAccount(),
					projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			List<Topic> topics = new ArrayList<>();
			String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? topicCategory.toUpperCase()
					: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
							licenseConfig.getOriginalMachineId());
			// Same "all" expansion as in getCommonFieldsForTopics. The expanded ids are written
			// back into the request object because checkDataToExport and exportTopics read them
			// from there.
			if (exportTopicData.getTopicsIds().contains("all")) {
				if (folderId.equals("all")) {
					topics = topicService.getAllTopicsByProjectAndCategory(project,
							topicCategoryService.getTopicCategoryByName(categoryName));
				} else {
					TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
					if (topicFolder == null) {
						return new ResponseEntity(new MessageResponseData(
								TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
					}
					topics = topicFolder.getTopics();
				}
				exportTopicData.setTopicsIds(topics.stream().map(item -> item.getId().toString()).collect(Collectors.toList()));
			}
			// Runs after the expansion, so every expanded topic is also checked for existence and
			// project membership.
			ResponseEntity dataToExportValidity = checkDataToExport(project, connectedUser, topicCategory,
					exportTopicData);
			if (dataToExportValidity != null) {
				return dataToExportValidity;
			}

			ExportedFileData returnedData = exportTopics(exportTopicData, connectedUser, project, topicCategory);
			return new ResponseEntity(returnedData, HttpStatus.CREATED);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return new ResponseEntity(new MessageResponseData(ExportControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (Exception e) {
			e.printStackTrace();
			return new ResponseEntity(new MessageResponseData(ExportControllerResponseMessages.EXPORTING_ERROR.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// Exports test runs, with the requested per-test-case columns, to a spreadsheet through
	// exportTRToExcel and returns 201 with the status record's id.
	@ApiOperation(value = "Export Test Run With Details ")
	@PostMapping(value = "/test-run/project/{projectId}/folder/{folderId}")
	public ResponseEntity exportTestRunWithDetails(@PathVariable String projectId, @PathVariable String folderId,
			@RequestBody ExportTestRunData exportTestRunData) throws Exception {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {

			Project project = projectService.get(UUID.fromString(projectId));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					project.getAccount(),
					projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_" + TopicCategories.TEST_RUN.name(), "VIEW_" + TopicCategories.TEST_RUN.name()));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// Each requested column must name a TestRunMailSupportedFields constant exactly. An
			// empty list passes, since allMatch on an empty stream is true.
			if (!exportTestRunData.getTestRunTestCaseFields().stream().allMatch(
					field -> EnumUtils.isValidEnum(TestRunMailSupportedFields.class, field))) {
				return new ResponseEntity<>(
						new MessageResponseData(TestRunControllerResponseMessages.FIELD_NOT_SUPPORTED.name()),
						HttpStatus.BAD_REQUEST);
			}
			List<Topic> testRuns = new ArrayList<>();
			String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? TopicCategories.TEST_RUN.name()
					: LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), licenseConfig.getOriginalMachineId());
			// Explicit ids are checked one by one. An unknown id gives NOT_FOUND. A topic whose
			// category name differs, ignoring case, from the test-run name (encoded on ON_PREMISE
			// licenses) gives TOPIC_IS_NOT_TEST_RUN.
			if (!exportTestRunData.getTrIds().contains("all")) {
				for (String id : exportTestRunData.getTrIds()) {
					Topic testRun = topicService.get(UUID.fromString(id));
					if (testRun == null) {
						return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TEST_RUN_NOT_FOUND.name()),
								HttpStatus.NOT_FOUND);
					}
					String trCat = TopicCategories.TEST_RUN.name();
					if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
						trCat = LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(), licenseConfig.getOriginalMachineId());
					if(!testRun.getTopicCategory().getName().equalsIgnoreCase(trCat))
						return new ResponseEntity<>(new MessageResponseData(TestRunControllerResponseMessages.TOPIC_IS_NOT_TEST_RUN.name()),
								HttpStatus.BAD_REQUEST);
					testRuns.add(testRun);
				}
			}
			else{
				// With "all", the test-run category of the whole project is taken, or the topics
				// of one folder when folderId names one.
				if(folderId.equals("all"))
					testRuns = topicService.getAllTopicsByProjectAndCategory(project, topicCategoryService.getTopicCategoryByName(categoryName));
				else{
					TopicFolder topicFolder = topicFolderService.get(UUID.fromString(folderId));
					if(topicFolder==null){
						return new ResponseEntity(new MessageResponseData(
								TopicControllerResponseMessages.TOPIC_FOLDER_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
					}
					testRuns = topicFolder.getTopics();
				}
			}
			// The project check covers both paths, so folder topics from another project, and
			// topics with no project, are refused.
			for (Topic testRun : testRuns) {
				if (testRun.getProject() == null || !testRun.getProject().isEqualTo(project)) {
					return new ResponseEntity<>(
							new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_PROJECT.name()),
							HttpStatus.BAD_REQUEST);
				}
			}
			ExportedFileData returnedData = exportTestRunDetails(testRuns, project,
					exportTestRunData.getTestRunTestCaseFields(), connectedUser);
			return new ResponseEntity(returnedData, HttpStatus.CREATED);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (IOException | URISyntaxException | TemplateException e) {
			return new ResponseEntity(
					new MessageResponseData(TestRunControllerResponseMessages.ERROR_SENDING_MAIL.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	// Returns the display name and URL of an exported file. It does so only when the media has an
	// export status belonging to the named account and the user passes the account validity check.
	@ApiOperation(value = "Get exported media")
	@GetMapping(value = "/{id}/account/{accountName}", produces = { "application/json" })
	public ResponseEntity getExportedMedia(@PathVariable String id, @PathVariable String accountName) {
		try {
			Media media = mediaService.getById(UUID.fromString(id));
			User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
			if (media == null) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.FILE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			Account account = accountService.getByName(accountName);
			if (account == null) {
				return new ResponseEntity<>(
						new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			// A media with no export status for this account is answered as FILE_NOT_FOUND, so a
			// file id belonging to another account looks the same as a missing one.
			if (media.getExportStatusMedias().stream().noneMatch(status -> account.isEqualTo(status.getAccount()))) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.FILE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			String workingDir = systemParameterService.getByNameAndAccountName("ftp_host_url",
					"qacoverage").getValue() + "/"
					+ systemParameterService.getByNameAndAccountName("ftp_folder_path", "qacoverage")
							.getValue()
					+ "/attachments/" + account.getId().toString() + "/export/" + connectedUser.getId();
			ExportedFileData returnedData = new ExportedFileData(media.getFileName() + media.getExtension(),
					workingDir + "/" + media.getId() + media.getExtension(), media.getId().toString());
			return new ResponseEntity(returnedData, HttpStatus.OK);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// Reports an export's progress by status id; clients call it repeatedly after exportTopics or
	// exportTestRunWithDetails have returned that id.
	@ApiOperation(value = "Get export topic status")
	@GetMapping(value = "/status/{id}", produces = { "application/json" })
	public ResponseEntity getExportedTopicStatus(@PathVariable String id) {
		try {
			TopicExportStatus status = exportService.getStatusById(UUID.fromString(id));
			User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
			if (status == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicControllerResponseMessages.STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, status.getAccount());
			if (userAccountValidity != null) {
				return userAccountValidity;
			}
			Media createdMedia;
			String workingDir;
			ExportedFileData returnedData = new ExportedFileData();
			// IN_PROGRESS and FAILED return the id, the status name and the exported count.
			// TERMINATED also returns the file name, URL and media id. Any other status value
			// leaves the empty ExportedFileData created above.
			switch (status.getStatus()) {
			case IN_PROGRESS:
				returnedData = new ExportedFileData(status.getId().toString(), status.getStatus().name(),
						status.getExportedTopicsNumber());
				break;
			case TERMINATED:
				createdMedia = status.getExportedFile();
				// A terminated status with no attached file is answered NOT_FOUND instead of
				// returning an incomplete URL.
				if (createdMedia == null) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.FILE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				// Same URL layout as in getExportedMedia, built from the status's account and the
				// connected user's id.
				workingDir = systemParameterService
						.getByNameAndAccountName("ftp_host_url", "qacoverage").getValue()
						+ "/"
						+ systemParameterService
								.getByNameAndAccountName("ftp_folder_path", "qacoverage")
								.getValue()
						+ "/attachments/" + status.getAccount().getId().toString() + "/export/"
						+ connectedUser.getId();
				returnedData = new ExportedFileData(status.getId().toString(), status.getStatus().name(),
						createdMedia.getFileName() + createdMedia.getExtension(),
						workingDir + "/" + createdMedia.getId() + createdMedia.getExtension(),
						createdMedia.getId().toString(), status.getExportedTopicsNumber());
				break;
			case FAILED:
				returnedData = new ExportedFileData(status.getId().toString(), status.getStatus().name(),
						status.getExportedTopicsNumber());
				break;
			}
			return new ResponseEntity(returnedData, HttpStatus.OK);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// Returns null when the request may be exported, otherwise the 400 response to send. The
	// format must match an ExportTopicsFormat constant exactly, including case, and both the field
	// list and the topic id list must be non-empty.
	private ResponseEntity checkDataToExport(Project project, User connectedUser, String topicCategory,
			ExportTopicData exportTopicData) {
		if (QacoverageUtils.isNullOrEmpty(exportTopicData.getFormat())
				|| !EnumUtils.isValidEnum(ExportTopicsFormat.class, exportTopicData.getFormat())
				|| (exportTopicData.getExportTopicTypeFieldsDataList() == null
						|| exportTopicData.getExportTopicTypeFieldsDataList().isEmpty())
				|| (exportTopicData.getTopicsIds() == null || exportTopicData.getTopicsIds().isEmpty())) {
			return new ResponseEntity<>(
					new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The list view needs a single shared column set, so its first field entry must have the
		// topic type id "common", compared ignoring case.
		if (exportTopicData.getFormat().equalsIgnoreCase(ExportTopicsFormat.DOC_LIST_VIEW.name())) {
			if (!exportTopicData.getExportTopicTypeFieldsDataList().get(0).getTopicTypeId()
					.equalsIgnoreCase("common")) {
				return new ResponseEntity<>(new MessageResponseData(
						ExportControllerResponseMessages.COMMON_TOPIC_TYPE_REQUIRED.name()), HttpStatus.BAD_REQUEST);
			}
		}
		// Unknown topics give TOPIC_NOT_FOUND with status 400 here, unlike the 404 in
		// getCommonFieldsForTopics.
		for (String topicId : exportTopicData.getTopicsIds()) {
			Topic topic = topicService.get(UUID.fromString(topicId));
			if (topic == null) {
				return new ResponseEntity(
						new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
						HttpStatus.BAD_REQUEST);
			}
			if (topic.getProject() == null || !topic.getProject().isEqualTo(project)) {
				return new ResponseEntity(
						new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_PROJECT.name()),
						HttpStatus.BAD_REQUEST);
			}
		}
		return null;
	}

	// Loads the topics, groups them with their columns and saves an IN_PROGRESS status record. It
	// then dispatches to the ExportService method for the format, passing the status record and
	// the total number of topics.
	private ExportedFileData exportTopics(ExportTopicData exportTopicData, User connectedUser, Project project,
			String topicCategory) throws Exception {
		List<Topic> topics = exportTopicData.getTopicsIds().stream()
				.map(uuid -> topicService.get(UUID.fromString(uuid))).collect(Collectors.toList());
		LinkedHashMap<Object, Pair<List<String>, List<Topic>>> data = prepareDataToExport(topics, exportTopicData,
				exportTopicData.getIsGroupedByTopicType(), topicCategory);
		ExportedFileData returnedData = new ExportedFileData();

		TopicExportStatus exportStatus = exportService.saveExportTopicStatus(
				new TopicExportStatus(TopicExportStatuses.IN_PROGRESS, project.getAccount()));
		// The format has already passed the exact-case check in checkDataToExport before valueOf
		// runs here.
		switch (ExportTopicsFormat.valueOf(exportTopicData.getFormat().toUpperCase())) {
		case XLS:
			exportService.exportToExcel(data, connectedUser, project, licenseConfig.getLicenseType(),
					licenseConfig.getOriginalMachineId(), exportStatus, exportTopicData.getTopicsIds().size(), topics);
			break;
		case DOC_DETAILED_VIEW:
			exportService.exportToWordDocDetailedView(data, connectedUser, project,
					exportTopicData.getIsGroupedByTopicType(), licenseConfig.getLicenseType(),
					licenseConfig.getOriginalMachineId(), exportTopicData.getWithPoiLibForRichTexts(), exportStatus,
					exportTopicData.getTopicsIds().size(), exportTopicData.getByFolderName(), topics);
			break;
		case DOC_LIST_VIEW:
			exportService.exportToWordDocListView(data, connectedUser, project,
					exportTopicData.getIsGroupedByTopicType(), licenseConfig.getLicenseType(),
					licenseConfig.getOriginalMachineId(), exportTopicData.getWithPoiLibForRichTexts(), exportStatus,
					exportTopicData.getTopicsIds().size(), exportTopicData.getByFolderName(), topics);
			break;
		}
		// The response carries the status record's id, status name and count as they stand once
		// the export call has returned.
		if (exportStatus != null) {
			returnedData = new ExportedFileData(exportStatus.getId().toString(), exportStatus.getStatus().name(),
					exportStatus.getExportedTopicsNumber());
		}

		return returnedData;
	}

	// Follows the same status-record pattern as exportTopics for the test-run spreadsheet, with
	// testRuns.size() as the total.
	private ExportedFileData exportTestRunDetails(List<Topic> testRuns, Project project, List<String> testRunTestCaseFields,User connectedUser) throws Exception {
		ExportedFileData returnedData = new ExportedFileData();
		TopicExportStatus exportStatus = exportService.saveExportTopicStatus(
				new TopicExportStatus(TopicExportStatuses.IN_PROGRESS, project.getAccount()));
		exportService.exportTRToExcel(testRuns, connectedUser, project, testRunTestCaseFields,
				licenseConfig.getLicenseType(), licenseConfig.getOriginalMachineId(), exportStatus, testRuns.size());
		if (exportStatus != null) {
			returnedData = new ExportedFileData(exportStatus.getId().toString(), exportStatus.getStatus().name(),
					exportStatus.getExportedTopicsNumber());
		}
		return returnedData;
	}

	// Builds an insertion-ordered map from a group key to a pair of (field ids to export, topics
	// in that group). When the first entry is "common", the key is the string "common", or each
	// topic type id when grouping is on; otherwise each entry's topic type UUID keys the topics of
	// that type. Example: a grouped common export of topics with types A, A, B gives two entries,
	// A with two topics and B with one, both sharing the same field list.
	private LinkedHashMap<Object, Pair<List<String>, List<Topic>>> prepareDataToExport(List<Topic> topics,
																					   ExportTopicData exportTopicData,
																					   boolean isGroupedByTopicType,
																					   String topicCategory) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		LinkedHashMap<Object, Pair<List<String>, List<Topic>>> topicTypeFieldsAndTopics = new LinkedHashMap<Object, Pair<List<String>, List<Topic>>>();

		if (exportTopicData.getExportTopicTypeFieldsDataList().get(0).getTopicTypeId()
				.equalsIgnoreCase("common")) {
			String bckCat = TopicCategories.BACKLOG.name();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
				bckCat = LicenseValuesCryptor.sha1Encode(bckCat, licenseConfig.getOriginalMachineId());
			// For backlog exports the "version" id is removed from the first entry's field list.
			// The removal changes the request's own list, so any later reader of exportTopicData
			// sees it without "version".
			if (topicCategory.equalsIgnoreCase(bckCat)
					&& exportTopicData.getExportTopicTypeFieldsDataList().get(0).getTopicFieldsIds().contains("version")){
				exportTopicData.getExportTopicTypeFieldsDataList().get(0).getTopicFieldsIds().remove("version");
			}
			List<String> topicFieldIds = exportTopicData.getExportTopicTypeFieldsDataList().get(0).getTopicFieldsIds();
			if (!isGroupedByTopicType){
				topicTypeFieldsAndTopics.putIfAbsent("common", Pair.of(topicFieldIds, topics));
			} else {
				// Type ids come from a set, so grouped entries follow the set's iteration order,
				// not the order of the topics.
				Set<UUID> topicTypeIds = topics.stream().map(Topic::getTopicType).map(AbstractEntity::getId).collect(Collectors.toSet());
				topicTypeIds.forEach(topicTypeId -> topicTypeFieldsAndTopics.putIfAbsent(topicTypeId,
						Pair.of(topicFieldIds, topics.stream().filter(tp -> tp.getTopicType().getId().equals(topicTypeId)).collect(Collectors.toList()))));
			}
		} else {
			// Builds one entry per listed type. putIfAbsent keeps the first entry when the same
			// type id is sent twice. Topics whose type has no entry are left out of the export,
			// and a type id that is not a UUID throws IllegalArgumentException.
			for (ExportTopicTypeFieldsData topicTypeFieldsList : exportTopicData.getExportTopicTypeFieldsDataList()) {
				String bckCat = TopicCategories.BACKLOG.name();
				if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
					bckCat = LicenseValuesCryptor.sha1Encode(bckCat, licenseConfig.getOriginalMachineId());
				if (topicCategory.equalsIgnoreCase(bckCat)
						&& exportTopicData.getExportTopicTypeFieldsDataList().get(0).getTopicFieldsIds().contains("version")){
					exportTopicData.getExportTopicTypeFieldsDataList().get(0).getTopicFieldsIds().remove("version");
				}
				List<String> topicFieldIds = topicTypeFieldsList.getTopicFieldsIds();
				UUID topicTypeId = UUID.fromString(topicTypeFieldsList.getTopicTypeId());
				topicTypeFieldsAndTopics.putIfAbsent(topicTypeId, Pair.of(topicFieldIds,
						topics.stream().filter(tp -> tp.getTopicType().getId().equals(topicTypeId)).collect(Collectors.toList())));
			}
		}
		return topicTypeFieldsAndTopics;
	}

	// Turns field ids into maps holding fieldId, fieldType name and fieldTitle in the connected
	// user's language code. The LinkedHashMap keeps that key order in the JSON, and the list
	// follows the set's iteration order.
	private List<LinkedHashMap<String, String>> buildFieldsData(Set<UUID> fields, User connectedUser) {
		List<LinkedHashMap<String, String>> returnedData = new ArrayList<>();
		for (UUID fieldId : fields) {
			TopicField topicField = topicFieldService.get(fieldId);
			LinkedHashMap<String, String> fieldData = new LinkedHashMap<>();
			fieldData.put("fieldId", fieldId.toString());
			fieldData.put("fieldType", topicField.getFieldType().getName());
			fieldData.put("fieldTitle",
					topicField.getTopicFieldTitle(connectedUser.getLanguage().getCode()).getTitle());
			returnedData.add(fieldData);
		}
		return returnedData;
	}

	// For each topic, finds in the project's menu schema the category screen whose topic type
	// equals the topic's type, and adds that screen's visible field ids to one set, so the result
	// is the union over all topics. If no screen matches, Optional.get throws
	// NoSuchElementException.
	private Set<UUID> getCommonFields(List<Topic> topics, Project project) {
		Set<UUID> fieldIds = new HashSet<>();
		for (Topic topic : topics) {
			List<TopicField> topicFields = project.getProjectMenuSchema()
					.getProjectMenuTopicCategory(topic.getTopicCategory().getName())
					.getProjectMenuTopicCategoryScreens().stream()
					.filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
					.findFirst().get().getTopicTypeScreen().getTopicScreen().getVisibleTopicFields();
			topicFields.forEach(field -> fieldIds.add(field.getId()));
		}
		return fieldIds;
	}
}
