/*
 * Serves the /media REST endpoints that upload, list and delete files owned by topics, projects,
 * topic field statuses, test result statuses, topic link types and users. Uploads share one path:
 * validate the file, load the owner, check the SAAS account quota and the caller's rights, and
 * build an FTP folder from ftp_folder_path plus /attachments/<accountId>/<kind>/<ownerId>. They
 * then create a Media row, push the bytes, link the row to its owner and add its size to the
 * account total. Deletes run in reverse: they remove the FTP file first, then unlink it, lower the
 * account total and drop the row. Listings rebuild the same paths behind ftp_host_url.
 */
package com.ralvetro.qacoverage.rest.media;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectMedia;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMedia;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.account.dto.AccountControllerResponseMessages;
import com.ralvetro.qacoverage.rest.media.dto.MediaControllerResponseMessages;
import com.ralvetro.qacoverage.rest.media.dto.MediaData;
import com.ralvetro.qacoverage.rest.media.dto.ProjectMediaData;
import com.ralvetro.qacoverage.rest.media.dto.TestResultStatusMediaData;
import com.ralvetro.qacoverage.rest.media.dto.TopicFieldStatusMediaData;
import com.ralvetro.qacoverage.rest.media.dto.TopicLinkTypeMediaData;
import com.ralvetro.qacoverage.rest.media.dto.TopicMediaData;
import com.ralvetro.qacoverage.rest.media.dto.TopicMediaDataList;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every handler first resolves the caller through userService, and most later checks rely on that
 * User's account and super administrator flag. Every system parameter is read under
 * defaultAccountName, so the FTP host, base folder and per-file upload cap are the same for all
 * accounts.
 */
@RestController
@RequestMapping("/media")
@CrossOrigin("*")
@Api(value = "media")
public class MediaController {

	/**
	 * Looks up the caller by the name QacoverageUtils.getConnectedUser returns. Uploads of user
	 * photos and photo deletes also save that same User after changing its media set.
	 */
	@Autowired
	private UserService userService;
	/**
	 * Source of max_upload_size_mb, ftp_host_url and ftp_folder_path. Values come back as strings
	 * that callers parse with Long.parseLong or concatenate into paths and URLs.
	 */
	@Autowired
	private SystemParameterService systemParameterService;
	@Autowired
	private MediaService mediaService;
	@Autowired
	private TopicService topicService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private TopicFieldStatusService topicFieldStatusService;
	@Autowired
	private TestResultStatusService testResultStatusService;
	/**
	 * Injected from account.default and used only as the account key for system parameter lookups,
	 * never as the owner of an uploaded file.
	 */
	@Value("${account.default}")
	private String defaultAccountName;
	/**
	 * Kept as text and parsed with Float.parseFloat on every compression. ImageIO expects a value
	 * from 0 to 1, and it is applied only when the chosen writer reports that it can compress.
	 */
	@Value("${image.compression.quality}")
	private String imageCompressionQuality;
	/**
	 * Pixel limit, parsed as an int on each call, that the width or the height must exceed before
	 * optimizeImage shrinks a picture.
	 */
	@Value("${image.resize.threshold.pixels}")
	private String imageResizeThresholdPixels;
	/**
	 * Whole percent removed from both width and height once the threshold is exceeded. With 25, a
	 * 2000-pixel side becomes 1500.
	 */
	@Value("${image.resize.percentage}")
	private String imageResizePercentage;
	@Autowired
	private TopicLinkTypeService topicLinkTypeService;
	/**
	 * Used only for the debug line in the topic attachment upload.
	 */
	private static final Logger LOGGER = LogManager.getLogger(MediaController.class);
	@Autowired
	private AccountService accountService;

	/**
	 * The license type selects behaviour. Only SAAS installs enforce the per-account attachment
	 * quota, and the topic upload compares the category in encoded form when the install is not
	 * SAAS.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Receives TOPIC_ATTACHMENT_ADD and TOPIC_ATTACHMENT_DELETE entries, written only after the
	 * upload or delete calls before them returned normally.
	 */
	@Autowired
	private TopicFieldHistoyService topicFieldHistoryService;
	/**
	 * Supplies the test script of TEST_CASE topics, so the cleanup can scan step texts for
	 * embedded images.
	 */
	@Autowired
	private TopicTestScriptService scriptService;

	/**
	 * Uploads an attachment to a topic of the given category and answers with {createdMedia: id}.
	 * The cheap checks run first: category, empty file, extension and per-file size. The topic
	 * lookup, SAAS quota and project privileges follow. Unlike the other uploads, it passes the
	 * caller to createAndUploadMediaForTopic, does not test the result for null and writes a
	 * history entry. No incrementAttachmentSize call appears in this method.
	 */
	@ApiOperation(value = "Upload Topic Attachment")
	@PostMapping("/{topicCategory}/{id}")
	public ResponseEntity uploadTopicAttachment(@RequestParam(value = "file") final MultipartFile file,
			@PathVariable final String id, @PathVariable final String topicCategory) throws IOException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// The path segment is upper-cased before it is matched against TopicCategories, so
		// test_case and TEST_CASE both pass. The same upper-cased text later builds the privilege
		// names.
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		if (file.isEmpty()) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
					HttpStatus.BAD_REQUEST);
		}
		// check if it's a valid attachment
		if (!QacoverageUtils.isValidTopicAttachment(file)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
					HttpStatus.BAD_REQUEST);
		}
		final String maxUploadSizeMB = systemParameterService
				.getByNameAndAccountName("max_upload_size_mb", defaultAccountName).getValue();
		// Integer division floors the size to whole MiB before the comparison. With a limit of 5,
		// a 6,186,598-byte file gives 5 and is accepted; only files of 6 MiB or more are refused.
		// This parse sits outside the try, so a non-numeric parameter is not turned into a
		// response here.
		if (file.getSize() / (1024 * 1024) > Long.parseLong(maxUploadSizeMB)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.MAX_UPLOAD_SIZE_REACHED.name()),
					HttpStatus.UNAUTHORIZED);
		}
		try {
			// UUID.fromString throws IllegalArgumentException for a malformed id, and the first
			// catch turns that into INVALID_DATA with 400.
			final Topic topic = topicService.get(UUID.fromString(id));
			if (topic == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			final Account account = topic.getAccount();
			// SAAS quota rule: the account's current total plus this file in MiB must not exceed
			// its limit. With 99.5 used, a limit of 100 and a 1,048,576-byte file, 99.5 + 1.0 =
			// 100.5 is refused. Landing exactly on the limit passes, because the test is strictly
			// greater.
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {

				if ((account.getActualAttachmentSizeMb() + ((double) Double.parseDouble("" + file.getSize())) / 1048576)

						> account.getAttachmentLimitMb()) {
					return new ResponseEntity<>(new MessageResponseData(
							MediaControllerResponseMessages.MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}
			// check priviledges
			final String categoryName = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? topicCategory.toUpperCase()
					: LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
							licenseConfig.getOriginalMachineId());
			// Default requirement: the caller's project role must grant MANAGE_<category>.
			List<String> privs = Arrays
					.asList(new String[] { "MANAGE_" + topicCategory.toUpperCase() });
			// This wider list also admits VIEW_<category> and EDIT_TEST_CASE_UNDER_TEST_RUN. It is
			// chosen when categoryName equals TEST_CASE, or when it equals the sha1Encode of the
			// upper-cased category with the original machine id.
			if (categoryName.equalsIgnoreCase("TEST_CASE") || categoryName.equalsIgnoreCase(LicenseValuesCryptor.sha1Encode(topicCategory.toUpperCase(),
					licenseConfig.getOriginalMachineId()))) {
				privs = Arrays.asList(new String[] {
						"MANAGE_" + topicCategory.toUpperCase(),

						"VIEW_" + topicCategory.toUpperCase(),
						"EDIT_TEST_CASE_UNDER_TEST_RUN" });
			}

			// Super administrators skip the role check. Everyone else needs an assignment on the
			// topic's project whose role grants at least one entry of privs.
			if (!connectedUser.isSuperAdministrator()
					&& !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
							projectService
									.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId())
									.getUserProjectRole(),
							privs)) {
				return new ResponseEntity<>(new MessageResponseData(TopicFolderControllerResponseMessages.ACCESS_DENIED.name()),
						HttpStatus.FORBIDDEN);
			}
			// Remote folder for this topic, for example F/attachments/<accountId>/topic/<topicId>
			// with F the ftp_folder_path value. The listing, delete and cleanup code rebuild this
			// same path, so a change here must be matched there or existing files are no longer
			// found.
			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + topic.getAccount().getId().toString() + "/topic/" + topic.getId().toString();
			LOGGER.debug(">> Create And Upload Media  ");
			final Media newMedia = createAndUploadMediaForTopic(workingDir, file, MediaTypes.TOPIC_ATTACHMENT, topic,
					connectedUser);
			final Media createdMedia = mediaService.getById(newMedia.getId());
			// The history entry is written only after the upload helper and the media reload
			// returned without throwing.
			this.topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topic,
					TopicFieldHistoryActions.TOPIC_ATTACHMENT_ADD.name()));
			// The body is a plain map with the single key createdMedia, holding the new id as
			// text, which is the id the /{id}/status endpoint accepts.
			final Map<String, String> returnedData = new HashedMap();
			returnedData.put("createdMedia", createdMedia.getId().toString());
			return new ResponseEntity<>(returnedData, HttpStatus.OK);
		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			// Any other failure, from a service call or the transfer itself, is reported as
			// FTP_CONNECTION_FAILED with 400 whatever its real cause.
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Stores a new image as a PROJECT_ICON candidate and returns its id and public URL. Besides
	 * the listed authorities, callers other than super administrators must belong to the project's
	 * account, with the account names compared ignoring case. The file is sent unchanged through
	 * createAndUploadMedia. Only after a successful upload is the account total raised by the
	 * original size and the ProjectMedia link saved.
	 */
	@ApiOperation(value = "Upload Project New Avatar")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
	@PostMapping("/project/{id}")
	public ResponseEntity uploadProjectNewIcon(@RequestParam(value = "file") final MultipartFile file,
			@PathVariable final String id) throws IOException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (file.isEmpty()) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
					HttpStatus.BAD_REQUEST);
		}
		// check if it's valid image
		if (!QacoverageUtils.isValidImageMedia(file)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
					HttpStatus.BAD_REQUEST);
		}

		final String maxUploadSizeMB = systemParameterService
				.getByNameAndAccountName("max_upload_size_mb", defaultAccountName).getValue();
		if (file.getSize() / (1024 * 1024) > Long.parseLong(maxUploadSizeMB)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.MAX_UPLOAD_SIZE_REACHED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		try {
			final Project project = projectService.get(UUID.fromString(id));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			final Account account = project.getAccount();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {

				if ((account.getActualAttachmentSizeMb() + ((double) Double.parseDouble("" + file.getSize())) / 1048576)

						> account.getAttachmentLimitMb()) {
					return new ResponseEntity<>(new MessageResponseData(
							MediaControllerResponseMessages.MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}
			// Ownership is decided by account name ignoring case, not by account id.
			if (!connectedUser.isSuperAdministrator()
					&& !project.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			// The host is used only to build the URL returned to the client.
			final String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + project.getAccount().getId().toString() + "/project/"
					+ project.getId().toString();
			final Media createdMedia = createAndUploadMedia(workingDir, file, MediaTypes.PROJECT_ICON, project);
			// A null result means addFileOnFTP reported failure and createAndUploadMedia already
			// deleted the Media row. Control then falls through to ERROR_UPLOAD_FILE after the
			// try.
			if (createdMedia != null) {
				// The size is added in MiB as a double, so 524,288 bytes add 0.5.
				account.incrementAttachmentSize(((double) Double.parseDouble("" + file.getSize())) / 1048576);
				accountService.save(account);
				projectService.addProjectMedia(new ProjectMedia(project, createdMedia, connectedUser));
				// URL form: <host>/<workingDir>/<mediaId><extension>, where the extension keeps
				// its leading dot.
				final ProjectMediaData returnedData = new ProjectMediaData(createdMedia.getId().toString(),
						host + "/" + workingDir + "/" + createdMedia.getId() + createdMedia.getExtension());
				return new ResponseEntity<>(returnedData, HttpStatus.OK);
			}
		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Reached only when the upload helper returned null.
		return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ERROR_UPLOAD_FILE.name()),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Uploads a project-level temporary file into the project's tmp-files subfolder and answers in
	 * the same shape as a topic attachment listing entry. Unlike the icon upload, it goes through
	 * createAndUploadMediaForProject, which re-encodes the file with ImageIO before sending it.
	 * The stored size can therefore differ from the size that passed the checks above.
	 */
	@ApiOperation(value = "Upload Project New topic attachment")
	@PostMapping("/project/{id}/topic-attachment")
	public ResponseEntity uploadProjectNewTopicAttachment(@RequestParam(value = "file") final MultipartFile file,
			@PathVariable final String id) throws IOException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (file.isEmpty()) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
					HttpStatus.BAD_REQUEST);
		}
		// check if it's a valid project file
		if (!QacoverageUtils.isValidProjectFile(file)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
					HttpStatus.BAD_REQUEST);
		}

		final String maxUploadSizeMB = systemParameterService
				.getByNameAndAccountName("max_upload_size_mb", defaultAccountName).getValue();
		if (file.getSize() / (1024 * 1024) > Long.parseLong(maxUploadSizeMB)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.MAX_UPLOAD_SIZE_REACHED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		try {
			final Project project = projectService.get(UUID.fromString(id));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			final Account account = project.getAccount();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {

				if ((account.getActualAttachmentSizeMb() + ((double) Double.parseDouble("" + file.getSize())) / 1048576)

						> account.getAttachmentLimitMb()) {
					return new ResponseEntity<>(new MessageResponseData(
							MediaControllerResponseMessages.MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}

			if (!connectedUser.isSuperAdministrator()
					&& !project.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			final String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + project.getAccount().getId().toString() + "/project/"
					+ project.getId().toString() + "/tmp-files";

			// The quota check above used the original size, while the account total below grows by
			// the stored size of the re-encoded file.
			final Media createdMedia = createAndUploadMediaForProject(workingDir, file, MediaTypes.PROJECT_TMP_FILE);
			if (createdMedia != null) {
				projectService.addProjectMedia(new ProjectMedia(project, createdMedia, connectedUser));
				// Adds the stored byte count in MiB; 2,097,152 stored bytes add 2.0.
				account.incrementAttachmentSize(((double) Double.parseDouble("" + createdMedia.getSizeBytes())) / 1048576);
				accountService.save(account);
				// Creation time is shown as yyyy-MM-dd HH:mm:ss in the caller's account time zone.
				final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

				final String baseFolder = systemParameterService
						.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
				final String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
				// Avatar rule: a chosen shared avatar is addressed under universal-avatars/USER by
				// its file name. Otherwise the user's own photo is addressed under their
				// attachments folder by photo id and extension.
				final String userAvatar = connectedUser.getAvatar() != null ? workingDirUser + connectedUser.getAvatar().getFileName()
						: host + "/" + baseFolder + "/attachments/" + connectedUser.getAccount().getId().toString()
								+ "/user/" + connectedUser.getId().toString() + "/" + connectedUser.getPhoto().getId()
								+ connectedUser.getPhoto().getExtension();

				// The last field is the size in whole KiB by integer division, so 2,500 bytes show
				// as 2. A missing creation time becomes an empty string.
				final TopicMediaData returnedData = new TopicMediaData(createdMedia.getId().toString(),
						host + "/" + workingDir + "/" + createdMedia.getId() + createdMedia.getExtension(),
						createdMedia.getFileName() + createdMedia.getExtension(), connectedUser.getFullName(),
						userAvatar, createdMedia.getCreatedAt() != null ? dateFormatter.format(createdMedia.getCreatedAt()) : "",
						"" + (createdMedia.getSizeBytes() / 1024));
				return new ResponseEntity<>(returnedData, HttpStatus.OK);
			}
		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ERROR_UPLOAD_FILE.name()),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Adds an image to the icon set of a topic field status. It is stored under
	 * /status-field/<statusId> with type STATUS_FIELD. The media is attached through
	 * addStatusMedia and the status saved before the account total is raised.
	 */
	@ApiOperation(value = "Upload Topic Field Status New Avatar")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping("/topic-field-status/{id}")
	public ResponseEntity uploadTopicFieldStatusNewIcon(@RequestParam(value = "file") final MultipartFile file,
			@PathVariable final String id) throws IOException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (file.isEmpty()) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
					HttpStatus.BAD_REQUEST);
		}
		// check if it's valid image
		if (!QacoverageUtils.isValidImageMedia(file)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
					HttpStatus.BAD_REQUEST);
		}

		final String maxUploadSizeMB = systemParameterService
				.getByNameAndAccountName("max_upload_size_mb", defaultAccountName).getValue();
		if (file.getSize() / (1024 * 1024) > Long.parseLong(maxUploadSizeMB)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.MAX_UPLOAD_SIZE_REACHED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		try {
			final TopicFieldStatus topicFieldStatus = topicFieldStatusService.get(UUID.fromString(id));
			if (topicFieldStatus == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND
								.name()),
						HttpStatus.NOT_FOUND);
			}
			final Account account = topicFieldStatus.getAccount();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {

				if ((account.getActualAttachmentSizeMb() + ((double) Double.parseDouble("" + file.getSize())) / 1048576)

						> account.getAttachmentLimitMb()) {
					return new ResponseEntity<>(new MessageResponseData(
							MediaControllerResponseMessages.MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}
			if (!connectedUser.isSuperAdministrator()
					&& !topicFieldStatus.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			final String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + topicFieldStatus.getAccount().getId().toString() + "/status-field/"
					+ topicFieldStatus.getId().toString();

			final Media createdMedia = createAndUploadMedia(workingDir, file, MediaTypes.STATUS_FIELD, topicFieldStatus);
			if (createdMedia != null) {
				// The status keeps every uploaded image. deleteStatusIcon later refuses to remove
				// the one equal to its getIcon().
				topicFieldStatus.addStatusMedia(createdMedia);
				topicFieldStatusService.save(topicFieldStatus);
				account.incrementAttachmentSize(((double) Double.parseDouble("" + file.getSize())) / 1048576);
				accountService.save(account);

				final TopicFieldStatusMediaData returnedData = new TopicFieldStatusMediaData(
						createdMedia.getId().toString(),
						host + "/" + workingDir + "/" + createdMedia.getId() + createdMedia.getExtension());
				return new ResponseEntity<>(returnedData, HttpStatus.OK);
			}
		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ERROR_UPLOAD_FILE.name()),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Same flow as the topic field status upload, but for a test result status, stored under
	 * /test-result-status/<statusId>. The media type stays STATUS_FIELD, which is the type
	 * deleteTestResultStatusIcon requires.
	 */
	@ApiOperation(value = "Upload Test Result Status New Avatar")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping("/test-result-status/{id}")
	public ResponseEntity uploadTestResultStatusNewIcon(@RequestParam(value = "file") final MultipartFile file,
			@PathVariable final String id) throws IOException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (file.isEmpty()) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
					HttpStatus.BAD_REQUEST);
		}
		// check if it's valid image
		if (!QacoverageUtils.isValidImageMedia(file)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
					HttpStatus.BAD_REQUEST);
		}

		final String maxUploadSizeMB = systemParameterService
				.getByNameAndAccountName("max_upload_size_mb", defaultAccountName).getValue();
		if (file.getSize() / (1024 * 1024) > Long.parseLong(maxUploadSizeMB)) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.MAX_UPLOAD_SIZE_REACHED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		try {
			final TestResultStatus testResultStatus = testResultStatusService.get(UUID.fromString(id));
			if (testResultStatus == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND
								.name()),
						HttpStatus.NOT_FOUND);
			}
			
			final Account account = testResultStatus.getAccount();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {

				if ((account.getActualAttachmentSizeMb() + ((double) Double.parseDouble("" + file.getSize())) / 1048576)

						> account.getAttachmentLimitMb()) {
					return new ResponseEntity<>(new MessageResponseData(
							MediaControllerResponseMessages.MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}
			if (!connectedUser.isSuperAdministrator()
					&& !testResultStatus.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			final String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + testResultStatus.getAccount().getId().toString() + "/test-result-status/"
					+ testResultStatus.getId().toString();

			// The entity argument is passed for symmetry with the other uploads;
			// createAndUploadMedia works only from the folder, file and type.
			final Media createdMedia = createAndUploadMedia(workingDir, file, MediaTypes.STATUS_FIELD, testResultStatus);
			if (createdMedia != null) {
				testResultStatus.addStatusMedia(createdMedia);
				testResultStatusService.save(testResultStatus);

				account.incrementAttachmentSize(((double) Double.parseDouble("" + file.getSize())) / 1048576);
				accountService.save(account);

				final TestResultStatusMediaData returnedData = new TestResultStatusMediaData(
						createdMedia.getId().toString(),
						host + "/" + workingDir + "/" + createdMedia.getId() + createdMedia.getExtension());
				return new ResponseEntity<>(returnedData, HttpStatus.OK);
			}
		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ERROR_UPLOAD_FILE.name()),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Adds an icon image to a topic link type under /traceability-topic-link-type/<linkTypeId>.
	 * Beyond the shared checks, it refuses an expired account for callers other than super
	 * administrators. It refuses default link types for everyone. Both refusals come after the
	 * quota and ownership checks, so a client sees whichever fails first in that order.
	 */
	@ApiOperation(value = "Upload Topic link type New Avatar")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping("/topic-link-type/{id}")
	public ResponseEntity uploadTopicLinkTypeIcon(@RequestParam(value = "file") final MultipartFile file,
			@PathVariable final String id) throws IOException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (file.isEmpty()) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
					HttpStatus.BAD_REQUEST);
		}
		// check if it's valid image
		if (!QacoverageUtils.isValidImageMedia(file)) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
					HttpStatus.BAD_REQUEST);
		}

		final String maxUploadSizeMB = systemParameterService
				.getByNameAndAccountName("max_upload_size_mb", defaultAccountName).getValue();
		if (file.getSize() / (1024 * 1024) > Long.parseLong(maxUploadSizeMB)) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.MAX_UPLOAD_SIZE_REACHED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		try {
			final TopicLinkType topicLinkType = topicLinkTypeService.get(UUID.fromString(id));
			if (topicLinkType == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			final Account account = topicLinkType.getAccount();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {

				if ((account.getActualAttachmentSizeMb() + ((double) Double.parseDouble("" + file.getSize())) / 1048576)

						> account.getAttachmentLimitMb()) {
					return new ResponseEntity<>(new MessageResponseData(
							MediaControllerResponseMessages.MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}

			if (!connectedUser.isSuperAdministrator()
					&& !topicLinkType.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}
			// Expiry is tested on the link type's own account, after ownership has been confirmed.
			if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topicLinkType.getAccount())) {
				return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST);
			}
			// Default link types reject changes even from super administrators, answering 401.
			if (topicLinkType.isDefault()) {
				return new ResponseEntity<>(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.CANNOT_EDIT_DEFAULT_TOPIC_LINK_TYPE.name()),
						HttpStatus.UNAUTHORIZED);
			}
			final String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + topicLinkType.getAccount().getId().toString() + "/traceability-topic-link-type/"
					+ topicLinkType.getId().toString();

			final Media createdMedia = createAndUploadMedia(workingDir, file, MediaTypes.TRACEABILITY_TOPIC_LINK_TYPE,
					topicLinkType);
			if (createdMedia != null) {
				topicLinkType.addIcon(createdMedia);
				topicLinkTypeService.save(topicLinkType);
				account.incrementAttachmentSize(((double) Double.parseDouble("" + file.getSize())) / 1048576);
				accountService.save(account);
				final TopicLinkTypeMediaData returnedData = new TopicLinkTypeMediaData(createdMedia.getId().toString(),
						host + "/" + workingDir + "/" + createdMedia.getId() + createdMedia.getExtension());
				return new ResponseEntity<>(returnedData, HttpStatus.OK);
			}
		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ERROR_UPLOAD_FILE.name()),
				HttpStatus.BAD_REQUEST);
	}

	/**
	 * Adds an image to the caller's own photo set under /user/<userId> of the caller's account; no
	 * owner id is taken from the request. Every step, validation included, sits in one try with a
	 * single catch. Any exception, a malformed max_upload_size_mb value among them, is therefore
	 * answered as FTP_CONNECTION_FAILED.
	 */
	@ApiOperation(value = "Upload User Profile Photo")
	@PostMapping("/user")
	public ResponseEntity uploadUserPhoto(@RequestParam(value = "file") final MultipartFile file) throws IOException {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			if (file.isEmpty()) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.EMPTY_FILE.name()),
						HttpStatus.BAD_REQUEST);
			}
			// check if it's valid image
			if (!QacoverageUtils.isValidImageMedia(file)) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.WRONG_FILE_EXTENSION.name()),
						HttpStatus.BAD_REQUEST);
			}

			final String maxUploadSizeMB = systemParameterService
					.getByNameAndAccountName("max_upload_size_mb", defaultAccountName).getValue();
			if (file.getSize() / (1024 * 1024) > Long.parseLong(maxUploadSizeMB)) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.MAX_UPLOAD_SIZE_REACHED.name()),
						HttpStatus.UNAUTHORIZED);
			}
			final Account account = connectedUser.getAccount();
			if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())) {

				if ((account.getActualAttachmentSizeMb() + ((double) Double.parseDouble("" + file.getSize())) / 1048576)

						> account.getAttachmentLimitMb()) {
					return new ResponseEntity<>(new MessageResponseData(
							MediaControllerResponseMessages.MAX_ACCOUNT_ATTACHMENT_LIMIT_REACHED.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}
			final String host = systemParameterService
					.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + connectedUser.getAccount().getId().toString() + "/user/"
					+ connectedUser.getId().toString();

			final Media createdMedia = createAndUploadMedia(workingDir, file, MediaTypes.USER_AVATAR, connectedUser);
			if (createdMedia != null) {
				// The media joins the user's set and the user is saved before the quota update.
				// Nothing here makes it the profile photo.
				connectedUser.addUserMedia(createdMedia);
				userService.save(connectedUser);
				account.incrementAttachmentSize(((double) Double.parseDouble("" + file.getSize())) / 1048576);
				accountService.save(account);

				final MediaData returnedData = new MediaData(createdMedia.getId().toString(),
						host + "/" + workingDir + "/" + createdMedia.getId() + createdMedia.getExtension());
				return new ResponseEntity<>(returnedData, HttpStatus.OK);
			}
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ERROR_UPLOAD_FILE.name()),
					HttpStatus.BAD_REQUEST);

		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Reports whether a media id has been linked to a topic yet. It answers 404 when no Media row
	 * exists and 200 with TOPIC_MEDIA_NOT_UPLOADED while no TopicMedia points at it. It answers
	 * 200 with TOPIC_MEDIA_UPLOADED once one does. The caller lookup result is not used further.
	 */
	@ApiOperation(value = "Get  topic attachment upload status")
	@GetMapping(value = "/{id}/status", produces = "application/json")
	public ResponseEntity getTopicAttachmentUploadStatus(@PathVariable final String id) {
		userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			final Media media = mediaService.getById(UUID.fromString(id));
			if (media == null) {
				return new ResponseEntity<>(
						new MessageResponseData(
								MediaControllerResponseMessages.MEDIA_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			// The Media row exists from createMedia onward, so this TopicMedia link is what
			// separates the two OK answers.
			final TopicMedia topicMedia = topicService
					.getTopicMediaByMediaId(media.getId());
			if (topicMedia == null) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.TOPIC_MEDIA_NOT_UPLOADED.name()),
						HttpStatus.OK);
			}
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.TOPIC_MEDIA_UPLOADED.name()), HttpStatus.OK);

		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * Removes topic attachments of an account that no stored HTML text refers to any more. For
	 * each topic it gathers field values, comments and, for TEST_CASE topics, script step texts.
	 * It extracts media ids from their img tags and treats every linked media absent from that set
	 * as a candidate. Callers from another account need super administrator rights.
	 */
	@ApiOperation(value = "cleanup media")
	@GetMapping(value = "/account/{accountName}/cleanUp", produces = "application/json")
	public ResponseEntity cleanUpMediaForTopic(@PathVariable final String accountName) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (!connectedUser.isSuperAdministrator()
				&& !connectedUser.getAccount().getName().equalsIgnoreCase(accountName)) {
			return new ResponseEntity<>(new MessageResponseData(TopicFolderControllerResponseMessages.ACCESS_DENIED.name()),
					HttpStatus.FORBIDDEN);
		}
		try {
			final Account account = accountService.getByName(accountName);
			// Topics are processed one at a time. An exception on any topic ends the loop with an
			// error, and earlier topics stay cleaned.
			for (Topic topic : topicService.getAllInAccount(account)) {
				List<String> strValues = new ArrayList<>();
				if (topic.getTopicValues() != null)
					strValues.addAll(topic.getTopicValues().stream().map(TopicFieldValue::getFieldValue)
							.collect(Collectors.toList()));
				if (topic.getTopicComments() != null)
					strValues.addAll(topic.getTopicComments().stream().map(TopicFieldComment::getComment)
							.collect(Collectors.toList()));
				// Script texts are read only for TEST_CASE topics, and which step fields count
				// depends on the script type.
				if (topic.getTopicCategory().getName().equalsIgnoreCase(TopicCategories.TEST_CASE.name())) {
					System.out.println("hello script");
					TopicTestScript script = scriptService.getTestScriptByTopic(topic);
					if (script != null)
						switch (TopicTestScripts.valueOf(script.getScriptType())) {
						case PLAIN_TEXT:
							strValues.addAll(script.getTopicTestScriptSteps().stream()
									.map(TopicTestScriptStep::getPlainText).collect(Collectors.toList()));
							break;
						// For ONE_RICH_STEP both the expected result and the plain text are
						// scanned. STEP_BY_STEP below scans description, data and expected result.
						case ONE_RICH_STEP:
							strValues.addAll(script.getTopicTestScriptSteps().stream()
									.map(TopicTestScriptStep::getExpectedResult).collect(Collectors.toList()));
							strValues.addAll(script.getTopicTestScriptSteps().stream()
									.map(TopicTestScriptStep::getPlainText).collect(Collectors.toList()));
							break;
						case STEP_BY_STEP:
							System.out.println("here step");
							strValues.addAll(script.getTopicTestScriptSteps().stream()
									.map(TopicTestScriptStep::getDescription).collect(Collectors.toList()));
							strValues.addAll(script.getTopicTestScriptSteps().stream().map(TopicTestScriptStep::getData)
									.collect(Collectors.toList()));
							strValues.addAll(script.getTopicTestScriptSteps().stream()
									.map(TopicTestScriptStep::getExpectedResult).collect(Collectors.toList()));
							break;
						default:
							break;
						}
				}

				// After removeAll, topicMedias holds only linked media ids that appear in no
				// scanned text. removeAll drops every occurrence of each referenced id, so an
				// image used twice is still matched.
				List<UUID> medias = getMediaFromText(strValues);
				List<UUID> topicMedias = topic.getTopicMedias().stream().map(TopicMedia::getMedia)
						.map(AbstractEntity::getId).collect(Collectors.toList());
				topicMedias.removeAll(medias);
				for (UUID extraMediaId : topicMedias) {
					Media extraMedia = mediaService.getById(extraMediaId);
					TopicMedia topicMedia = topicService.getTopicMediaByMediaId(extraMediaId);
					// Both conditions must hold. Visible attachments and media of other types stay
					// even when no text mentions them.
					if (!topicMedia.isVisible()
							&& extraMedia.getType().name().equalsIgnoreCase(MediaTypes.TOPIC_ATTACHMENT.name())) {
						final String workingDir = systemParameterService
								.getByNameAndAccountName("ftp_folder_path", defaultAccountName)
								.getValue() + "/attachments/" + topic.getAccount().getId().toString() + "/topic/"
								+ topic.getId().toString();
						// Here the database cleanup below runs whatever deleteFileOnFTP returns.
						mediaService.deleteFileOnFTP(workingDir + "/" + extraMedia.getId() + extraMedia.getExtension());
						// The topic drops its TopicMedia and is saved before the TopicMedia row
						// itself is deleted. The Media row goes last, after the account total has
						// been lowered by its stored size.
						topic.removeTopicMedia(topicMedia);
						topicService.save(topic);
						topicService.deleteTopicMedia(topicMedia);
						account.decrementAttachmentSize(
								((double) Double.parseDouble("" + extraMedia.getSizeBytes())) / 1048576);
						accountService.save(account);
						mediaService.deleteMedia(extraMedia.getId());

					}
				}

			}

			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.TOPIC_MEDIA_CLEANED.name()),
					HttpStatus.OK);

		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
	}

	// extract media ids from the file names of embedded images
	private List<UUID> getMediaFromText(List<String> strValues) {
		// Reads the last path segment of each img src: the text between the last '/' and the last
		// '.' must parse as a UUID. For .../topic/<topicId>/<uuid>.png that yields the uuid. A src
		// without a dot makes substring throw StringIndexOutOfBoundsException, and a name that is
		// not a UUID throws IllegalArgumentException. Both are skipped.
		List<UUID> mediaIds = new ArrayList<>();
		for (String html : strValues) {
			// Jsoup accepts fragments and loose markup, so plain text without tags simply produces
			// no img elements.
			Document doc = Jsoup.parse(html); 
			Elements image = doc.getElementsByTag("img");
			for (Element el : image) {
				String src = el.attr("src");
				try {
					// When the last '.' comes before the last '/', as in a.b/c, the begin index
					// passes the end index and substring throws, which is skipped like other
					// foreign sources.
					String mediaId = src.substring(src.lastIndexOf("/") + 1, src.lastIndexOf("."));
					mediaIds.add(UUID.fromString(mediaId));
				} catch (final IllegalArgumentException | StringIndexOutOfBoundsException exception) {
					// not a stored media file, skip it
				}
			}
		}
		return mediaIds;
	}

	/**
	 * Returns one page of a topic's attachments with the total count, optionally filtered by a
	 * search keyword. Only the lookup and access check sit in the try. The paging queries and list
	 * building run after it, so their exceptions leave this method unmapped.
	 */
	@ApiOperation(value = "Get All topic attachments by topic and topic category per page")
	@GetMapping(value = "/{topicCategory}/{id}", produces = "application/json")
	public ResponseEntity getTopicAttachmentsByTopicAndTopicCategoryPerPage(@PathVariable final String id,
			@PathVariable final String topicCategory, @RequestParam(required = true) final int page,
			@RequestParam(required = true) final int limit, @RequestParam(required = false) final String search) {

		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		Topic topic = null;
		try {
			topic = topicService.get(UUID.fromString(id));
			if (topic == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// Reading requires MANAGE_ or VIEW_ on the category in the caller's role for the
			// topic's project.
			if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkUserProjectAccessAuthorization(
					connectedUser,
					projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId())
							.getUserProjectRole(),
					Arrays.asList(
							new String[] { "MANAGE_" + topicCategory.toUpperCase(),
									"VIEW_" + topicCategory.toUpperCase() }))) {
				return new ResponseEntity<>(new MessageResponseData(TopicFolderControllerResponseMessages.ACCESS_DENIED.name()),
						HttpStatus.FORBIDDEN);
			}
		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		// page is 1-based in the API and 0-based for the services, so page 1 becomes 0.
		final int selectedPage = page - 1;
		List<TopicMedia> topicMedias = new ArrayList<>();
		int total = 0;
		// A null or empty search uses the unfiltered page and count. Otherwise both use the
		// keyword, so total matches the filtered list.
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			topicMedias = this.topicService.getAttachmentsByTopicAndKeywordPerPage(selectedPage, limit, topic, search);
			total = this.topicService.countAllAttachmentsByKeyword(topic, search);
		} else {
			topicMedias = this.topicService.getAttachmentsByTopicPerPage(selectedPage, limit, topic);
			total = this.topicService.countAllAttachments(topic);
		}
		return new ResponseEntity<>(
				new TopicMediaDataList(total, buildMediaTopicsDataList(topicMedias, connectedUser, topic)),
				HttpStatus.OK);
	}

	/**
	 * Lists every image attached to a topic field status as id and URL pairs, after the same
	 * account-name check the uploads use.
	 */
	@ApiOperation(value = "Get All status icons by topic-field-status")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/topic-field-status/{id}", produces = "application/json")
	public ResponseEntity getStatusIconsByTopicFieldStatusId(@PathVariable final String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicFieldStatus topicFieldStatus = null;
		try {
			topicFieldStatus = topicFieldStatusService.get(UUID.fromString(id));
			if (topicFieldStatus == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND
								.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator()
					&& !topicFieldStatus.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		final List<TopicFieldStatusMediaData> returnedList = buildTopicFieldStatusMediaDataList(topicFieldStatus);
		return new ResponseEntity<>(returnedList, HttpStatus.OK);
	}

	/**
	 * Lists every image attached to a test result status, with URLs under
	 * /test-result-status/<statusId>.
	 */
	@ApiOperation(value = "Get All status icons by test-result-status")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/test-result-status/{id}", produces = "application/json")
	public ResponseEntity getStatusIconsByTestResultStatusId(@PathVariable final String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TestResultStatus testResultStatus = null;
		try {
			testResultStatus = testResultStatusService.get(UUID.fromString(id));
			if (testResultStatus == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND
								.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator()
					&& !testResultStatus.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		final List<TestResultStatusMediaData> returnedList = buildTestResultStatusMediaDataList(testResultStatus);
		return new ResponseEntity<>(returnedList, HttpStatus.OK);
	}

	/**
	 * Lists a topic link type's icons. Even this read refuses expired accounts for callers other
	 * than super administrators and refuses default link types with 401, mirroring the upload.
	 */
	@ApiOperation(value = "Get All   icons by topic-link-type")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/topic-link-type/{id}", produces = "application/json")
	public ResponseEntity getIconsByTopicLinkTypeId(@PathVariable final String id) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicLinkType topicLinkType = null;
		try {
			topicLinkType = topicLinkTypeService.get(UUID.fromString(id));
			if (topicLinkType == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator()
					&& !topicLinkType.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicLinkTypeControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

			if (!connectedUser.isSuperAdministrator() && QacoverageUtils.isAccountExpired(topicLinkType.getAccount())) {
				return new ResponseEntity<>(new MessageResponseData(AccountControllerResponseMessages.ACCOUNT_EXPIRED.name()),
						HttpStatus.BAD_REQUEST);
			}
			if (topicLinkType.isDefault()) {
				return new ResponseEntity<>(new MessageResponseData(
						TopicLinkTypeControllerResponseMessages.CANNOT_EDIT_DEFAULT_TOPIC_LINK_TYPE.name()),
						HttpStatus.UNAUTHORIZED);
			}

		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		final List<TopicLinkTypeMediaData> returnedList = buildTopicLinkTypeMediaDataList(topicLinkType);
		return new ResponseEntity<>(returnedList, HttpStatus.OK);
	}

	/**
	 * Lists only PROJECT_ICON media of a project; tmp files are filtered out in
	 * buildProjectMediaDataList.
	 */
	@ApiOperation(value = "Get All project icons by project")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
	@GetMapping(value = "/project/{id}", produces = "application/json")
	public ResponseEntity getProjectIconsByProjectId(@PathVariable final String id) {

		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Project project = null;
		try {
			project = projectService.get(UUID.fromString(id));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			if (!connectedUser.isSuperAdministrator()
					&& !project.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		final List<ProjectMediaData> returnedList = buildProjectMediaDataList(project);
		return new ResponseEntity<>(returnedList, HttpStatus.OK);
	}

	/**
	 * Returns one page of a project's PROJECT_TMP_FILE media. The 1-based page is passed on and
	 * converted in buildProjectTopicMediaDataList.
	 */
	@ApiOperation(value = "Get All project topic attachments by project")
	@GetMapping(value = "/project/{id}/topic-attachment", produces = "application/json")
	public ResponseEntity getProjectTopicAttachmentsByProjectId(@PathVariable final String id,
			@RequestParam(required = true) final int page, @RequestParam(required = true) final int limit) {

		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		Project project = null;
		try {
			project = projectService.get(UUID.fromString(id));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			if (!connectedUser.isSuperAdministrator()
					&& !project.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

		} catch (final IllegalArgumentException exception) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final Exception exception) {
			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}

		final List<TopicMediaData> returnedList = buildProjectTopicMediaDataList(project, page, limit);

		// The total counts all PROJECT_TMP_FILE media of the project, not just this page.
		return new ResponseEntity<>(
				new TopicMediaDataList(
						projectService.countAllProjectMedias(project, MediaTypes.PROJECT_TMP_FILE), returnedList),
				HttpStatus.OK);
	}

	/**
	 * Lists every image in the caller's photo set; the request carries no parameters.
	 */
	@ApiOperation(value = "Get All user avatars by user")
	@GetMapping(value = "/self-avatars", produces = "application/json")
	public ResponseEntity getConnectedUserAvatars() {

		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		final List<ProjectMediaData> returnedList = buildUserMediaDataList(connectedUser);
		return new ResponseEntity<>(returnedList, HttpStatus.OK);
	}

	/**
	 * Deletes project icons given as comma-separated media ids. Ids are handled in order, and the
	 * first failure returns at once, so ids before it stay deleted. For each id the project is
	 * reloaded, ownership and PROJECT_ICON type are checked, and the icon in use is refused. The
	 * FTP file is removed before any row, so a failed remote delete leaves the database as it was.
	 */
	@ApiOperation(value = "Delete project icon")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
	@DeleteMapping(value = "/project/{projectId}", produces = "application/json")
	public ResponseEntity deleteProjectIcon(@RequestParam(required = true) final String ids,
			@PathVariable final String projectId) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// split keeps empty pieces in the middle and drops trailing ones. a,,b gives an empty id
		// that UUID.fromString rejects with INVALID_DATA.
		final String[] idsArray = ids.split(",");
		for (final String id : idsArray) {
			try {
				final Media media = mediaService.getById(UUID.fromString(id));
				if (media == null) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				final Project project = projectService.get(UUID.fromString(projectId));
				if (project == null) {
					return new ResponseEntity<>(
							new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				if (!connectedUser.isSuperAdministrator()
						&& !project.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
					return new ResponseEntity<>(
							new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()),
							HttpStatus.BAD_REQUEST);
				}

				// The type check follows the ownership check, so media of another type answer 404
				// INVALID_PROJECT_ICON.
				if (!media.getType().name().equalsIgnoreCase(MediaTypes.PROJECT_ICON.name())) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.INVALID_PROJECT_ICON.name()),
							HttpStatus.NOT_FOUND);
				}
				final String workingDir = systemParameterService
						.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
						+ "/attachments/" + project.getAccount().getId().toString() + "/project/"
						+ project.getId().toString();
				// if it's used as an icon
				if (project.getIcon() != null && project.getIcon().isEqualTo(media)) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
							HttpStatus.UNAUTHORIZED);
				}

				// Remote delete comes first, and only a true result lets the rows change. A false
				// result answers PROJECT_ICON_NOT_DELETED.
				final boolean deleted = mediaService
						.deleteFileOnFTP(workingDir + "/" + media.getId() + media.getExtension());
				if (deleted) {
					// The ProjectMedia link is found by media id and deleted before the Media row
					// it points at.
					projectService.deleteMediaProject(projectService.getProjectMediaByMediaId(media.getId()));
					final Account account = project.getAccount();
					account.decrementAttachmentSize(((double) Double.parseDouble("" + media.getSizeBytes())) / 1048576);
					accountService.save(account);
					mediaService.deleteMedia(media.getId());
				} else {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.PROJECT_ICON_NOT_DELETED.name()),
							HttpStatus.BAD_REQUEST);
				}
			} catch (final IllegalArgumentException | IOException exception) {
				// Bad ids and IOException from the service calls both answer INVALID_DATA with
				// 400.
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (final DataIntegrityViolationException e) {
				// A DataIntegrityViolationException from a delete means a row still references the
				// media, reported as ICON_USED.
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
						HttpStatus.UNAUTHORIZED);
			} catch (final Exception exception) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
						HttpStatus.BAD_REQUEST);
			}
		}
		return new ResponseEntity<>(
				new MessageResponseData(MediaControllerResponseMessages.PROJECT_ICON_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Deletes a single project temporary file from the tmp-files folder. It uses the same
	 * FTP-first order as the icon delete: remote file, ProjectMedia link, account total, then the
	 * Media row.
	 */
	@ApiOperation(value = "Delete project topic attachment")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_PROJECT')")
	@DeleteMapping(value = "/project/{projectId}/topic-attachment/{mediaId}", produces = "application/json")
	public ResponseEntity deleteProjectTopicAttachment(@PathVariable final String mediaId,
			@PathVariable final String projectId) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {
			final Media media = mediaService.getById(UUID.fromString(mediaId));
			if (media == null) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			final Project project = projectService.get(UUID.fromString(projectId));
			if (project == null) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			if (!connectedUser.isSuperAdministrator()
					&& !project.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
				return new ResponseEntity<>(
						new MessageResponseData(ProjectControllerResponseMessages.INVALID_PROJECT_ACCOUNT.name()),
						HttpStatus.BAD_REQUEST);
			}

			final String workingDir = systemParameterService
					.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
					+ "/attachments/" + project.getAccount().getId().toString() + "/project/"
					+ project.getId().toString() + "/tmp-files";

			final boolean deleted = mediaService.deleteFileOnFTP(workingDir + "/" + media.getId() + media.getExtension());
			if (deleted) {

				projectService.deleteMediaProject(projectService.getProjectMediaByMediaId(media.getId()));
				final Account account = project.getAccount();
				account.decrementAttachmentSize(((double) Double.parseDouble("" + media.getSizeBytes())) / 1048576);
				accountService.save(account);
				mediaService.deleteMedia(media.getId());
			} else {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.PROJECT_MEDIA_NOT_DELETED.name()),
						HttpStatus.BAD_REQUEST);
			}
		} catch (final IllegalArgumentException | IOException exception) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		} catch (final DataIntegrityViolationException e) {
			return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
					HttpStatus.UNAUTHORIZED);
		} catch (final Exception exception) {

			return new ResponseEntity<>(
					new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(
				new MessageResponseData(MediaControllerResponseMessages.PROJECT_MEDIA_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Deletes the caller's own photos by comma-separated ids. Each must be a USER_AVATAR media,
	 * and the current profile photo, compared with isEqualTo, is refused with ICON_USED. The
	 * folder always comes from the caller's own account and user id.
	 */
	@ApiOperation(value = "Delete user photo")
	@DeleteMapping(value = "/self-avatars", produces = "application/json")
	public ResponseEntity deleteUserPhoto(@RequestParam(required = true) final String ids) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		final String[] idsArray = ids.split(",");
		for (final String id : idsArray) {
			try {
				final Media media = mediaService.getById(UUID.fromString(id));
				if (media == null) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}

				// A wrong media type answers 404 with INVALID_DATA.
				if (!media.getType().name().equalsIgnoreCase(MediaTypes.USER_AVATAR.name())) {
					return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.INVALID_DATA.name()),
							HttpStatus.NOT_FOUND);
				}
				final String workingDir = systemParameterService
						.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
						+ "/attachments/" + connectedUser.getAccount().getId().toString() + "/user/"
						+ connectedUser.getId().toString();
				// if it's used as the profile photo
				if (connectedUser.getPhoto() != null && connectedUser.getPhoto().isEqualTo(media)) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
							HttpStatus.UNAUTHORIZED);
				}
				// The file is removed remotely first. On success the user drops the media and is
				// saved, the account total shrinks, and the Media row is deleted last.
				final boolean deleted = mediaService
						.deleteFileOnFTP(workingDir + "/" + media.getId() + media.getExtension());
				if (deleted) {
					connectedUser.removeUserMedia(media);
					userService.save(connectedUser);
					final Account account = connectedUser.getAccount();
					account.decrementAttachmentSize(((double) Double.parseDouble("" + media.getSizeBytes())) / 1048576);
					accountService.save(account);
					mediaService.deleteMedia(media.getId());
				} else {
					return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.USER_ICON_NOT_DELETED
							.name()), HttpStatus.BAD_REQUEST);
				}
			} catch (final IllegalArgumentException | IOException exception) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (final DataIntegrityViolationException e) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
						HttpStatus.UNAUTHORIZED);
			} catch (final Exception exception) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
						HttpStatus.BAD_REQUEST);
			}
		}
		return new ResponseEntity<>(
				new MessageResponseData(MediaControllerResponseMessages.USER_ICON_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Deletes images from a topic field status's set. The image currently used as the status icon
	 * is refused. It uses the same per-id loop, early return and FTP-first order as the other
	 * deletes.
	 */
	@ApiOperation(value = "Delete topic field status icon")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping(value = "/topic-field-status/{statusId}", produces = "application/json")
	public ResponseEntity deleteStatusIcon(@RequestParam(required = true) final String ids,
			@PathVariable final String statusId) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		final String[] idsArray = ids.split(",");
		for (final String id : idsArray) {
			try {
				final Media media = mediaService.getById(UUID.fromString(id));
				if (media == null) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				final TopicFieldStatus topicFieldStatus = topicFieldStatusService.get(UUID.fromString(statusId));
				if (topicFieldStatus == null) {
					return new ResponseEntity<>(new MessageResponseData(
							TopicFieldStatusControllerResponseMessages.TOPIC_FIELD_STATUS_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				if (!connectedUser.isSuperAdministrator()
						&& !topicFieldStatus.getAccount().getName().equalsIgnoreCase(connectedUser.getAccount().getName())) {
					return new ResponseEntity<>(
							new MessageResponseData(TopicFieldStatusControllerResponseMessages.INVALID_USER_ACCOUNT
									.name()),
							HttpStatus.BAD_REQUEST);
				}

				// Only STATUS_FIELD media may be removed through this route.
				if (!media.getType().name().equalsIgnoreCase(MediaTypes.STATUS_FIELD.name())) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.INVALID_STATUS_ICON.name()),
							HttpStatus.NOT_FOUND);
				}
				final String workingDir = systemParameterService
						.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
						+ "/attachments/" + topicFieldStatus.getAccount().getId().toString() + "/status-field/"
						+ topicFieldStatus.getId().toString();
				// if it's used as an icon
				if (topicFieldStatus.getIcon() != null && topicFieldStatus.getIcon().isEqualTo(media)) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
							HttpStatus.UNAUTHORIZED);
				}
				// Success removes the media from the status's set and saves the status before the
				// account total and the Media row change.
				final boolean deleted = mediaService
						.deleteFileOnFTP(workingDir + "/" + media.getId() + media.getExtension());
				if (deleted) {
					topicFieldStatus.removeStatusMedia(media);
					topicFieldStatusService.save(topicFieldStatus);
					final Account account = topicFieldStatus.getAccount();
					account.decrementAttachmentSize(((double) Double.parseDouble("" + media.getSizeBytes())) / 1048576);
					accountService.save(account);
					mediaService.deleteMedia(media.getId());
				} else {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.STATUS_ICON_NOT_DELETED.name()),
							HttpStatus.BAD_REQUEST);
				}
			} catch (final IllegalArgumentException | IOException exception) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (final DataIntegrityViolationException e) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
						HttpStatus.UNAUTHORIZED);
			} catch (final Exception exception) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
						HttpStatus.BAD_REQUEST);
			}
		}
		return new ResponseEntity<>(
				new MessageResponseData(MediaControllerResponseMessages.STATUS_ICON_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Deletes images from a test result status's set under /test-result-status/<statusId>. The
	 * current icon is refused, and success answers with the shared STATUS_ICON_DELETED message.
	 */
	@ApiOperation(value = "Delete test result status icon")
	@PreAuthorize("hasAnyAuthority('**','***', 'MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping(value = "/test-result-status/{statusId}", produces = "application/json")
	public ResponseEntity deleteTestResultStatusIcon(@RequestParam(required = true) final String ids,
			@PathVariable final String statusId) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		final String[] idsArray = ids.split(",");
		for (final String id : idsArray) {
			try {
				final Media media = mediaService.getById(UUID.fromString(id));
				if (media == null) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				final TestResultStatus testResultStatus = testResultStatusService.get(UUID.fromString(statusId));
				if (testResultStatus == null) {
					return new ResponseEntity<>(new MessageResponseData(
							TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				if (!connectedUser.isSuperAdministrator()
						&& !testResultStatus.getAccount().getName()
								.equalsIgnoreCase(connectedUser.getAccount().getName())) {
					return new ResponseEntity<>(
							new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_USER_ACCOUNT
									.name()),
							HttpStatus.BAD_REQUEST);
				}

				// Test result status icons are stored with type STATUS_FIELD, so that is the type
				// required here too.
				if (!media.getType().name().equalsIgnoreCase(MediaTypes.STATUS_FIELD.name())) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.INVALID_STATUS_ICON.name()),
							HttpStatus.NOT_FOUND);
				}
				final String workingDir = systemParameterService
						.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
						+ "/attachments/" + testResultStatus.getAccount().getId().toString() + "/test-result-status/"
						+ testResultStatus.getId().toString();
				// if it's used as an icon
				if (testResultStatus.getIcon() != null && testResultStatus.getIcon().isEqualTo(media)) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
							HttpStatus.UNAUTHORIZED);
				}
				final boolean deleted = mediaService
						.deleteFileOnFTP(workingDir + "/" + media.getId() + media.getExtension());
				if (deleted) {
					testResultStatus.removeStatusMedia(media);
					testResultStatusService.save(testResultStatus);
					final Account account = testResultStatus.getAccount();
					account.decrementAttachmentSize(((double) Double.parseDouble("" + media.getSizeBytes())) / 1048576);
					accountService.save(account);
					mediaService.deleteMedia(media.getId());
				} else {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.TEST_RESULT_STATUS_ICON_NOT_DELETED.name()),
							HttpStatus.BAD_REQUEST);
				}
			} catch (final IllegalArgumentException | IOException exception) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (final DataIntegrityViolationException e) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
						HttpStatus.UNAUTHORIZED);
			} catch (final Exception exception) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
						HttpStatus.BAD_REQUEST);
			}
		}
		return new ResponseEntity<>(
				new MessageResponseData(MediaControllerResponseMessages.STATUS_ICON_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Deletes topic attachments by comma-separated media ids. Each media's TopicMedia leads to its
	 * topic, and that topic's project decides the caller's rights. After the remote delete
	 * succeeds, the TopicMedia and Media rows are removed, the account total is lowered and a
	 * history entry is written.
	 */
	@ApiOperation(value = "Delete topic attachment")
	@DeleteMapping(value = "/{topicCategory}", produces = "application/json")
	public ResponseEntity deleteTopicAttachments(@RequestParam(required = true) final String ids,
			@PathVariable final String topicCategory) {
		final User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase())) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
					HttpStatus.BAD_REQUEST);
		}
		final String[] idsArray = ids.split(",");
		for (final String id : idsArray) {
			try {
				final Media media = mediaService.getById(UUID.fromString(id));
				if (media == null) {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}

				final TopicMedia topicMedia = topicService.getTopicMediaByMediaId(media.getId());
				// A mutable ArrayList is needed because addAll follows; the fixed-size list from
				// Arrays.asList alone would throw UnsupportedOperationException.
				final List<String> privs = new ArrayList<>(Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
				if (topicCategory.equalsIgnoreCase(TopicCategories.TEST_CASE.name())) {
					privs.addAll(Arrays.asList("VIEW_" + topicCategory.toUpperCase(), "EDIT_TEST_CASE_UNDER_TEST_RUN"));
				}
				// Rights are checked per id against the project of that media's own topic, so one
				// request may span several projects.
				if (!connectedUser.isSuperAdministrator() && !QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser,
						projectService.getAssignedUserByProjectAndUser(
								topicMedia.getTopic().getProject().getId(), connectedUser.getId())
								.getUserProjectRole(),
						privs)) {
					return new ResponseEntity<>(
							new MessageResponseData(TopicFolderControllerResponseMessages.ACCESS_DENIED.name()),
							HttpStatus.FORBIDDEN);
				}

				// The folder comes from the media's own topic, the same path uploadTopicAttachment
				// used.
				final String workingDir = systemParameterService
						.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
						+ "/attachments/" + topicMedia.getTopic().getAccount().getId().toString() + "/topic/"
						+ topicMedia.getTopic().getId().toString();
				final boolean deleted = mediaService
						.deleteFileOnFTP(workingDir + "/" + media.getId() + media.getExtension());
				if (deleted) {
					// The TopicMedia row is deleted before the Media row it points at, and the
					// history entry is added last, once both are gone.
					topicService.deleteTopicMedia(topicMedia);
					final Account account = topicMedia.getTopic().getAccount();
					account.decrementAttachmentSize(((double) Double.parseDouble("" + media.getSizeBytes())) / 1048576);
					accountService.save(account);
					mediaService.deleteMedia(topicMedia.getMedia().getId());

					this.topicFieldHistoryService
							.save(new TopicFieldHistory(connectedUser, topicMedia.getTopic(),
									TopicFieldHistoryActions.TOPIC_ATTACHMENT_DELETE.name()));
				} else {
					return new ResponseEntity<>(
							new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_NOT_DELETED.name()),
							HttpStatus.BAD_REQUEST);
				}
			} catch (final IllegalArgumentException | IOException exception) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (final DataIntegrityViolationException e) {
				return new ResponseEntity<>(new MessageResponseData(MediaControllerResponseMessages.ICON_USED.name()),
						HttpStatus.UNAUTHORIZED);
			} catch (final Exception exception) {
				return new ResponseEntity<>(
						new MessageResponseData(MediaControllerResponseMessages.FTP_CONNECTION_FAILED.name()),
						HttpStatus.BAD_REQUEST);
			}
		}
		return new ResponseEntity<>(
				new MessageResponseData(MediaControllerResponseMessages.TOPIC_ATTACHMENT_DELETED.name()),
				HttpStatus.OK);
	}

	// build user data list
	private List<ProjectMediaData> buildUserMediaDataList(final User connectedUser) {
		// Each URL is buildBaseIconUrl(userId, accountId, "/user/") plus /<mediaId><extension>.
		// For host H and folder F that gives H/F/attachments/A/user/U/M.png. buildBaseIconUrl
		// reads two system parameters per call, so this costs two lookups per media.
		final List<ProjectMediaData> returnedList = new ArrayList<>();
		connectedUser.getUserMedias()
				.forEach(media -> returnedList.add(new ProjectMediaData(media.getId().toString(),
						buildBaseIconUrl(connectedUser.getId(), connectedUser.getAccount().getId(), "/user/") + "/"
								+ media.getId() + media.getExtension())));
		return returnedList;
	}

	// build project data list
	private List<ProjectMediaData> buildProjectMediaDataList(final Project project) {
		// Only PROJECT_ICON entries are kept; tmp files in the same project are listed by
		// buildProjectTopicMediaDataList.
		final List<ProjectMediaData> returnedList = new ArrayList<>();
		project.getProjectMedias().forEach(media -> {
			if (media.getMedia().getType().equals(MediaTypes.PROJECT_ICON)) {
				returnedList.add(new ProjectMediaData(media.getMedia().getId().toString(),
						buildBaseIconUrl(project.getId(), project.getAccount().getId(), "/project/") + "/"
								+ media.getMedia().getId() + media.getMedia().getExtension()));
			}

		});

		return returnedList;
	}

	// build project temporary files data list
	private List<TopicMediaData> buildProjectTopicMediaDataList(final Project project, final int page, final int limit) {
		// Converts the 1-based page to the 0-based index passed to getProjectMediaListPerPage.
		final int selectedPage = page - 1;
		final String host = systemParameterService
				.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Dates here follow the project's account time zone, while the topic list uses the
		// caller's.
		dateFormatter.setTimeZone(TimeZone.getTimeZone(project.getAccount().getTimezone()));

		final String baseFolder = systemParameterService
				.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		final String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
		final List<TopicMediaData> returnedList = new ArrayList<>();
		projectService.getProjectMediaListPerPage(project, MediaTypes.PROJECT_TMP_FILE, selectedPage, limit)
				.forEach(media -> {

					// Same avatar rule as the tmp-file upload response: the shared avatar by file
					// name when set, otherwise the creator's own photo path.
					final String userAvatar = media.getCreator().getAvatar() != null
							? workingDirUser + media.getCreator().getAvatar().getFileName()
							: host + "/" + baseFolder + "/attachments/"
									+ media.getCreator().getAccount().getId().toString() + "/user/"
									+ media.getCreator().getId().toString() + "/"
									+ media.getCreator().getPhoto().getId()
									+ media.getCreator().getPhoto().getExtension();
					// The URL adds /tmp-files/ to the project base path, matching the folder the
					// upload wrote to. The size is reported in whole KiB.
					returnedList
							.add(new TopicMediaData(media.getMedia().getId().toString(),
									buildBaseIconUrl(project.getId(), project.getAccount().getId(), "/project/")
											+ "/tmp-files/" + media.getMedia().getId()
											+ media.getMedia().getExtension(),
									media.getMedia().getFileName() + media.getMedia().getExtension(),
									media.getCreator().getFullName(), userAvatar,
									media.getMedia().getCreatedAt() != null
											? dateFormatter.format(media.getMedia().getCreatedAt())
											: "",
									"" + (media.getMedia().getSizeBytes() / 1024)));
				});
		return returnedList;
	}

	// build topic field status data list
	private List<TopicFieldStatusMediaData> buildTopicFieldStatusMediaDataList(
			final TopicFieldStatus topicFieldStatus) {
		// URLs point into /status-field/<statusId>, the folder uploadTopicFieldStatusNewIcon
		// writes to.
		final List<TopicFieldStatusMediaData> returnedList = new ArrayList<>();
		topicFieldStatus.getStatusMedias()
				.forEach(media -> returnedList.add(new TopicFieldStatusMediaData(media.getId().toString(),
						buildBaseIconUrl(topicFieldStatus.getId(), topicFieldStatus.getAccount().getId(),
								"/status-field/") + "/" + media.getId() + media.getExtension())));
		return returnedList;
	}

	// build test result status data list
	private List<TestResultStatusMediaData> buildTestResultStatusMediaDataList(
			final TestResultStatus topicFieldStatus) {
		// The parameter holds a TestResultStatus despite its name, and its URLs use
		// /test-result-status/<statusId>.
		final List<TestResultStatusMediaData> returnedList = new ArrayList<>();
		topicFieldStatus.getStatusMedias()
				.forEach(media -> returnedList.add(new TestResultStatusMediaData(media.getId().toString(),
						buildBaseIconUrl(topicFieldStatus.getId(), topicFieldStatus.getAccount().getId(),
								"/test-result-status/") + "/" + media.getId() + media.getExtension())));
		return returnedList;
	}

	// build media url
	private String buildBaseIconUrl(UUID itemId, final UUID accountId, final String folderName) {
		final String host = systemParameterService
				.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		final String workingDir = systemParameterService
				.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
				+ "/attachments/" + accountId.toString() + folderName + itemId.toString();
		return host + "/" + workingDir;
	}

	// build topic link type data list
	private List<TopicLinkTypeMediaData> buildTopicLinkTypeMediaDataList(final TopicLinkType topicLinkType) {
		final List<TopicLinkTypeMediaData> returnedList = new ArrayList<>();
		// URLs use /traceability-topic-link-type/<linkTypeId>, the folder uploadTopicLinkTypeIcon
		// writes to.
		topicLinkType.getLinkTypeMedias()
				.forEach(media -> returnedList.add(new TopicLinkTypeMediaData(media.getId().toString(),
						buildBaseIconUrl(topicLinkType.getId(), topicLinkType.getAccount().getId(),
								"/traceability-topic-link-type/") + "/" + media.getId() + media.getExtension())));
		return returnedList;
	}

	// build topic API response list
	private List<TopicMediaData> buildMediaTopicsDataList(final List<TopicMedia> topicMedias, final User connectedUser,
			final Topic topic) {
		// Unlike the project tmp-file list, this reports the size in raw bytes. It also uses the
		// TopicMedia creation time, formatted without a null check, in the caller's account time
		// zone.
		final List<TopicMediaData> returnedList = new ArrayList<>();
		final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

		final String host = systemParameterService
				.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		final String baseFolder = systemParameterService
				.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		final String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
		// All attachments of one topic share a folder, so its URL is built once and reused for
		// every item.
		final String workingDir = buildBaseIconUrl(topic.getId(), topic.getAccount().getId(), "/topic/");
		topicMedias.forEach(item -> returnedList
				.add(new TopicMediaData(item.getMedia().getId().toString(),
						workingDir + "/" + item.getMedia().getId() + item.getMedia().getExtension(),
						item.getMedia().getFileName() + item.getMedia().getExtension(),
						item.getCreator().getFullName(),
						item.getCreator().getAvatar() != null
								? workingDirUser + item.getCreator().getAvatar().getFileName()
								: host + "/" + baseFolder + "/attachments/"
										+ item.getCreator().getAccount().getId().toString() + "/user/"
										+ item.getCreator().getId().toString() + "/" + item.getCreator().getPhoto().getId()
										+ item.getCreator().getPhoto().getExtension(),
						dateFormatter.format(item.getCreatedAt()), "" + item.getMedia().getSizeBytes())));
		return returnedList;
	}

	// upload topic media
	private Media createAndUploadMediaForTopic(final String workingDir, final MultipartFile file,
			final MediaTypes mediaType, final Topic topic, User connectedUser) throws IOException {
		// A name without a dot is kept whole, with no extension.
		final int extensionIndex = file.getOriginalFilename().lastIndexOf('.') < 0 ? file.getOriginalFilename().length()
				: file.getOriginalFilename().lastIndexOf('.');
		// report.final.pdf splits at the last dot into report.final and .pdf. README, having no
		// dot, gives README and an empty extension.
		final String extension = file.getOriginalFilename().substring(extensionIndex);
		final String fileName = file.getOriginalFilename().substring(0, extensionIndex);

		// The Media row is created first because its id names the remote file; the transfer is
		// then handed to topicService with the topic and caller. This helper returns the media
		// without looking at any upload result, so callers never get null from it.
		final Media createdMedia = mediaService.createMedia(fileName, extension, mediaType,
				file.getSize());
		topicService.uploadTopicMedia(mediaType, file.getInputStream(), createdMedia, workingDir, topic, connectedUser);
		return createdMedia;
	}

	// upload general media
	private Media createAndUploadMedia(final String workingDir, final MultipartFile file, final MediaTypes mediaType,
			Object entity) throws IOException {
		// Requires a dot in the original name. Without one, lastIndexOf returns -1 and substring
		// throws StringIndexOutOfBoundsException, which callers answer through their generic
		// catch.
		final String extension = file.getOriginalFilename()
				.substring(file.getOriginalFilename().lastIndexOf('.'));
		final String fileName = file.getOriginalFilename().substring(0,
				file.getOriginalFilename().lastIndexOf('.'));

		// The row is created first so its id can name the remote file <id><extension>. If
		// addFileOnFTP reports false, the row is deleted again and null returned, which callers
		// turn into ERROR_UPLOAD_FILE.
		final Media createdMedia = mediaService.createMedia(fileName, extension, mediaType,
				file.getSize());
		final FTPClient ftpClient = mediaService.connectFtpClient();
		final boolean isUploaded = mediaService.addFileOnFTP(ftpClient, createdMedia.getId(), file.getInputStream(),
				extension, workingDir, mediaType);
		// The client is disconnected before the result is acted on, for both a true and a false
		// result.
		mediaService.disconnectFtpClient(ftpClient);
		if (!isUploaded) {
			mediaService.deleteMedia(createdMedia.getId());
			return null;
		}
		return createdMedia;

	}

	// upload project media
	private Media createAndUploadMediaForProject(final String workingDir, final MultipartFile file,
			final MediaTypes mediaType) throws IOException {
		final String extension = file.getOriginalFilename()
				.substring(file.getOriginalFilename().lastIndexOf('.'));
		final String fileName = file.getOriginalFilename().substring(0,
				file.getOriginalFilename().lastIndexOf('.'));

		// The upload is first re-encoded into a local file by optimizeImage, and that file's
		// length, not the upload's, becomes the recorded size.
		final File output = optimizeImage(file.getInputStream(), file.getOriginalFilename());
		final Media createdMedia = mediaService.createMedia(fileName, extension, mediaType,
				output.length());
		final FTPClient ftpClient = mediaService.connectFtpClient();
		final boolean isUploaded = mediaService.addFileOnFTP(ftpClient, createdMedia.getId(), new FileInputStream(output),
				extension, workingDir, mediaType);
		mediaService.disconnectFtpClient(ftpClient);
		// The local copy is removed after the transfer whatever its result. It lives in the
		// process's working directory under the upload's base name.
		output.delete();
		if (!isUploaded) {
			mediaService.deleteMedia(createdMedia.getId());
			return null;
		}

		return createdMedia;

	}

	// shrink images above the size threshold, then compress them
	private File optimizeImage(final InputStream inputStream, final String fileName) throws IOException {
		BufferedImage image = ImageIO.read(inputStream);
		// Shrinks once when either side exceeds the threshold: a threshold of 1920 and 30 percent
		// turn 4000x3000 into 2800x2100. Integer arithmetic truncates, so a 333-pixel side at 30
		// percent loses 99 and becomes 234. There is only one pass, so a very large image can
		// still exceed the threshold afterwards.
		if (image.getHeight() > Integer.parseInt(imageResizeThresholdPixels)
				|| image.getWidth() > Integer.parseInt(imageResizeThresholdPixels)) {

			int targetWidth = image.getWidth()
					- ((image.getWidth() * Integer.parseInt(imageResizePercentage)) / 100);
			int targetHeight = image.getHeight()
					- ((image.getHeight() * Integer.parseInt(imageResizePercentage)) / 100);
			image = resizeImage(image, targetWidth, targetHeight);
		}
		// Every image is re-encoded, whether or not it was resized.
		return compressImage(image, fileName);

	}

	/**
	 * Draws the original scaled onto a new canvas of the target size. TYPE_INT_RGB has no alpha
	 * channel, so transparency is not kept. dispose releases the graphics context once drawing is
	 * done.
	 */
	BufferedImage resizeImage(final BufferedImage originalImage, final int targetWidth, final int targetHeight)
			throws IOException {
		final BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics2D = resizedImage.createGraphics();
		graphics2D.drawImage(originalImage, 0, 0, targetWidth, targetHeight, null);
		graphics2D.dispose();
		return resizedImage;
	}

	// write the image to a local file in the working directory
	private File compressImage(final BufferedImage image, final String fileName) throws IOException {
		// Writes into the process's current working directory under the upload's base name. new
		// File(fileName).getName() drops any directory parts in the client-sent name.
		final String absoluteFilePath = Paths.get("").toAbsolutePath().toString() + System.getProperty("file.separator")
				+ new File(fileName).getName();
		final File output = new File(absoluteFilePath);
		final OutputStream out = new FileOutputStream(output);
		// The text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
		// used.
		final String extension = fileName.substring(fileName.lastIndexOf('.') + 1);

		// The writer is chosen by the lower-cased extension, so photo.JPG selects the jpg writer.
		// next() throws NoSuchElementException when ImageIO has no writer for that name.
		final ImageWriter writer = ImageIO.getImageWritersByFormatName(extension.toLowerCase()).next();
		final ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);

		final ImageWriteParam param = writer.getDefaultWriteParam();

		// The configured quality is applied only for writers that support compression; others
		// write with their default settings.
		if (param.canWriteCompressed()) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Float.parseFloat(imageCompressionQuality));
		}
		writer.write(null, new IIOImage(image, null, null), param);
		// The image stream is closed before the file stream it wraps, then the writer is disposed,
		// so the file is complete before the caller reads its length and uploads it.
		ios.close();
		out.close();
		writer.dispose();

		return output;
	}

}
