/*
 * Exposes REST endpoints under /topic-type-screen that list, fetch, create, edit and delete
 * records pairing a topic type with a topic screen inside an account. Each endpoint first resolves
 * the connected user. It returns early with the response from
 * QacoverageUtils.checkUserAccountValidity whenever that is non-null, before any record is
 * returned or changed. Create and edit run a chain of rules on the pairing and return the message
 * of the first rule that fails. Those rules are that both sides share an account, that the name is
 * unique, that every mandatory field type is visible on the screen, and that some field types are
 * banned for some categories. Ids arrive as strings and are parsed with UUID.fromString, and a
 * malformed id ends as INVALID_DATA with 400.
 */
package com.ralvetro.qacoverage.rest.topic.type.screen;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.screen.dto.TopicTypeScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.type.screen.dto.TopicTypeScreenData;
import com.ralvetro.qacoverage.rest.topic.type.screen.dto.TopicTypeScreenDataList;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.topic.type.screen.TopicTypeScreenService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/topic-type-screen")
@CrossOrigin("*")
@Api("/topic-type-screen")
public class TopicTypeScreenController {
	@Autowired
	private AccountService accountService;
	@Autowired
	private UserService userService;
	@Autowired
	private TopicTypeScreenService topicTypeScreenService;
	@Autowired
	private TopicScreenService topicScreenService;
	@Autowired
	private TopicTypeService topicTypeService;
	@Autowired
	private SystemParameterService systemParameterService;
	/**
	 * Name of the account whose system parameters supply the FTP host and folder for avatar URLs,
	 * whatever account the record itself belongs to.
	 */
	@Value("${account.default}")
	private String defaultAccountName;
	/**
	 * Supplies the license type and original machine id; under an ON_PREMISE license, category
	 * names are matched against an encoded form instead of the plain enum names.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;

	/**
	 * Returns one page of the named account's records plus a total count, so the client can work
	 * out the number of pages.
	 */
	@ApiOperation("Get All topic type screens by account per page")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/account/{accountName}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getAllTopicTypeScreensByAccountPerPage(@RequestParam(required = true) int page,
			@RequestParam(required = true) int limit, @RequestParam(required = false) String search,
			@PathVariable String accountName) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// The client's page is 1-based and the service's index 0-based, e.g. page=1, limit=20 asks
		// the service for index 0 with 20 rows.
		int selectedPage = page - 1;
		int total = 0;
		List<TopicTypeScreen> topicTypeScreens;
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null)
			return userAccountValidity;
		// A non-empty search switches both the page query and the count to their keyword variants,
		// so total matches the filtered set rather than the whole account.
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			topicTypeScreens = topicTypeScreenService.getAllPerPageByAccountAndKeyword(selectedPage, limit, search,
					connectedUser, accountName);
			total = topicTypeScreenService.countAllByKeywordAndAccount(search, connectedUser, accountName);
		} else {
			topicTypeScreens = topicTypeScreenService.getAllPerPageByAccount(selectedPage, limit, connectedUser,
					accountName);
			total = topicTypeScreenService.countAllByAccount(connectedUser, accountName);
		}
		List<TopicTypeScreenData> topicTypeScreenDatas = new ArrayList<>();
		// Each record is mapped with the connected user, whose account time zone formats the
		// creation date.
		for (TopicTypeScreen topicTypeScreen : topicTypeScreens)
			topicTypeScreenDatas.add(buildTopicTypeScreenData(topicTypeScreen, connectedUser));
		return new ResponseEntity(new TopicTypeScreenDataList(total, topicTypeScreenDatas), HttpStatus.OK);
	}

	/**
	 * Parses and loads before the account check, so a malformed id gives 400 and an unknown id 404
	 * whatever the caller's account.
	 */
	@ApiOperation("Get topic type by id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity getTopicTypeScreenById(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicTypeScreen topicTypeScreen;
		try {
			topicTypeScreen = topicTypeScreenService.get(UUID.fromString(id));
			if (topicTypeScreen == null) {
				return new ResponseEntity(
						new MessageResponseData(TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_NOT_FOUND
								.name()),
						HttpStatus.NOT_FOUND);

			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicTypeScreenControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);

		}
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				topicTypeScreen.getAccount());
		if (userAccountValidity != null)
			return userAccountValidity;
		return new ResponseEntity(buildTopicTypeScreenData(topicTypeScreen, connectedUser), HttpStatus.OK);
	}

	/**
	 * Creates a pairing only when screen id, name and type id are all non-empty; otherwise it
	 * falls through to INVALID_DATA with 400. Rule failures after the lookups answer 400 for
	 * account and name problems and 401 for field rules.
	 */
	@ApiOperation("Add topic type screen ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity addTopicTypeScreen(@RequestBody TopicTypeScreenData topicTypeScreenData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		if (!QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getTopicScreenId())
				&& !QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getName())
				&& !QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getTopicTypeId())) {
			TopicScreen topicScreen;
			TopicType topicType;
			try {
				// Both ids are parsed before either null check, so a malformed type id gives
				// INVALID_DATA even when the screen id points to nothing.
				topicScreen = topicScreenService.get(UUID.fromString(topicTypeScreenData.getTopicScreenId()));
				topicType = topicTypeService.get(UUID.fromString(topicTypeScreenData.getTopicTypeId()));
				if (topicScreen == null) {
					return new ResponseEntity(
							new MessageResponseData(
									TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);

				}
				if (topicType == null) {
					return new ResponseEntity(
							new MessageResponseData(
									TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);

				}
			} catch (IllegalArgumentException e) {
				return new ResponseEntity(
						new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}
			// Type and screen must share an account; the account check below then uses the type's
			// account, which by this point equals the screen's.
			if (!topicType.getAccount().isEqualTo(topicScreen.getAccount()))
				return new ResponseEntity(
						new MessageResponseData(
								TopicTypeScreenControllerResponseMessages.TYPE_SCREEN_ACCOUNT_MISMATCH.name()),
						HttpStatus.BAD_REQUEST);
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					topicType.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
			// A name already held by any record in the type's account is refused.
			if (topicTypeScreenService.getByNameAndAccountName(topicTypeScreenData.getName(),
					topicType.getAccount().getName()) != null) {
				return new ResponseEntity(new MessageResponseData(
						TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_NAME_USED.name()),
						HttpStatus.BAD_REQUEST);
			}

			// Every field type marked mandatory for the type's category must be visible on the
			// screen.
			if (!topicScreenContainsUniqueFields(topicScreen, topicType)) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_MANDATORY_FIELD_MISSING.name()),
						HttpStatus.UNAUTHORIZED);
			}
			// Type categories whose name contains SUB_ may not show a sprint list, private topic
			// or folder field, each with its own message; field type names are compared
			// case-insensitively to the enum constant names.
			if (topicType.getTopicTypeCategory().getName().contains("SUB_") && topicScreen.getVisibleTopicFields()
					.stream().anyMatch(field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name()))) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicTypeScreenControllerResponseMessages.SUB_CATEGORY_SHOULD_NOT_USE_SPRINT_LIST.name()),
						HttpStatus.UNAUTHORIZED);
			}
			
			if (topicType.getTopicTypeCategory().getName().contains("SUB_") && topicScreen.getVisibleTopicFields()
					.stream().anyMatch(field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name()))) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicTypeScreenControllerResponseMessages.SUB_CATEGORY_SHOULD_NOT_USE_PRIVATE_TOPIC.name()),
						HttpStatus.UNAUTHORIZED);
			}
			
			if (topicType.getTopicTypeCategory().getName().contains("SUB_") && topicScreen.getVisibleTopicFields()
					.stream().anyMatch(field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.FOLDER_FIELD.name()))) {
				return new ResponseEntity(
						new MessageResponseData(
								TopicTypeScreenControllerResponseMessages.SUB_CATEGORY_SHOULD_NOT_USE_FOLDER_FIELD.name()),
						HttpStatus.UNAUTHORIZED);
			}
			
			// Under an ON_PREMISE license the test-run marker becomes
			// LicenseValuesCryptor.sha1Encode of TEST_RUN keyed by the original machine id. If
			// encoding throws, the trace is printed and the plain enum name is kept.
			String topicCategoryTR =TopicCategories.TEST_RUN.name();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				try {
					topicCategoryTR =LicenseValuesCryptor.sha1Encode(topicCategoryTR, licenseConfig.getOriginalMachineId());
				} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Same encoding as above, applied to the backlog marker.
			String topicCategoryBCK = TopicCategories.BACKLOG.name();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				try {
					topicCategoryBCK =LicenseValuesCryptor.sha1Encode(topicCategoryBCK, licenseConfig.getOriginalMachineId());
				} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			
			// These checks read getTopicCategory, while the SUB_ checks above read
			// getTopicTypeCategory. A category whose name contains the test-run marker may not
			// show a sprint list.
			if (topicType.getTopicCategory().getName().contains(topicCategoryTR)
					&& topicScreen.getVisibleTopicFields().stream().anyMatch(
							field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name()))) {
				return new ResponseEntity(new MessageResponseData(
						TopicTypeScreenControllerResponseMessages.TEST_RUN_TYPE_SHOULD_NOT_USE_SPRINT_LIST.name()),
						HttpStatus.UNAUTHORIZED);
			}
			// Private topic fields pass only when the category name contains the backlog marker; a
			// test-run type showing one is refused here.
			if (!topicType.getTopicCategory().getName().contains(topicCategoryBCK) && topicScreen
					.getVisibleTopicFields().stream().anyMatch(field -> field.getFieldType().getName()
							.equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name()))) {
				return new ResponseEntity(new MessageResponseData(
						TopicTypeScreenControllerResponseMessages.ONLY_BACKLOG_USE_PRIVATE_TOPIC_FIELD.name()),
						HttpStatus.UNAUTHORIZED);
			}
			// The Jenkins connector field passes only when the category name contains the test-run
			// marker.
			if (!topicType.getTopicCategory().getName().contains(topicCategoryTR)
					&& topicScreen.getVisibleTopicFields().stream().anyMatch(field -> field.getFieldType().getName()
							.equalsIgnoreCase(TopicFieldTypes.JENKINS_CONNECTOR_FIELD.name()))) {
				return new ResponseEntity(new MessageResponseData(
						TopicTypeScreenControllerResponseMessages.TEST_RUN_TYPE_ONLY_CAN_USE_JENKINS_CONNECTOR_FIELD
								.name()),
						HttpStatus.UNAUTHORIZED);
			}
			
			
			
			// Reached only after every rule has passed; the new record is saved and 201 returned.
			saveTopicTypeScreen(topicTypeScreenData, topicScreen, topicType);
			return new ResponseEntity(
					new MessageResponseData(TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_ADDED.name()),
					HttpStatus.CREATED);

		}
		return new ResponseEntity(
				new MessageResponseData(TopicTypeScreenControllerResponseMessages.INVALID_DATA.name()),
				HttpStatus.BAD_REQUEST);

	}

	/**
	 * Partially updates a pairing. The id is required, while screen id, type id and name are
	 * optional, and only the ones sent are checked and applied.
	 */
	@ApiOperation("Edit topic type screen ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity editTopicTypeScreen(@RequestBody TopicTypeScreenData topicTypeScreenData) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		TopicTypeScreen topicTypeScreen;
		try {
			// Parsing happens inside the try, so a malformed record, screen or type id each ends
			// in INVALID_DATA with 400.
			topicTypeScreen = topicTypeScreenService.get(UUID.fromString(topicTypeScreenData.getId()));
			if (topicTypeScreen == null) {
				return new ResponseEntity(
						new MessageResponseData(TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_NOT_FOUND
								.name()),
						HttpStatus.NOT_FOUND);

			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					topicTypeScreen.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
			TopicType topicType = null;
			TopicScreen topicScreen = null;
			// A new screen alone is checked against the type currently stored, and a new type against
			// the new screen when one is sent, otherwise against the screen currently stored.
			if (!QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getTopicScreenId())) {
				topicScreen = topicScreenService.get(UUID.fromString(topicTypeScreenData.getTopicScreenId()));
				if (topicScreen == null) {
					return new ResponseEntity(
							new MessageResponseData(
									TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);

				}
				// When a type id is also sent, this check is skipped here and done once below
				// against the new type.
				if (QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getTopicTypeId())
						&& !topicScreenContainsUniqueFields(topicScreen, topicTypeScreen.getTopicType())) {
					return new ResponseEntity(
							new MessageResponseData(
									TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_MANDATORY_FIELD_MISSING
											.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}
			if (!QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getTopicTypeId())) {
				topicType = topicTypeService.get(UUID.fromString(topicTypeScreenData.getTopicTypeId()));
				if (topicType == null) {
					return new ResponseEntity(
							new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);

				}
				// Uses the newly sent screen if there is one, else the stored screen. For example,
				// sending only a type id checks that type's mandatory fields against the current
				// screen.
				if (!topicScreenContainsUniqueFields(topicScreen != null ? topicScreen : topicTypeScreen.getTopicScreen(),
						topicType)) {
					return new ResponseEntity(
							new MessageResponseData(
									TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_MANDATORY_FIELD_MISSING
											.name()),
							HttpStatus.UNAUTHORIZED);
				}
			}
			String topicCategoryBCK = TopicCategories.BACKLOG.name();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				try {
					topicCategoryBCK =LicenseValuesCryptor.sha1Encode(topicCategoryBCK, licenseConfig.getOriginalMachineId());
				} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		
			// Account match, name uniqueness and category rules are delegated; a non-null result
			// is the error response to send back.
			ResponseEntity patchDataValidity = patchDataValidity(topicTypeScreenData, topicTypeScreen, topicType,
					topicScreen);
			if (patchDataValidity != null)
				return patchDataValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TopicTypeScreenControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// The type and screen are loaded again by id inside patchTopicTypeScreen rather than
		// reusing the objects loaded above.
		patchTopicTypeScreen(topicTypeScreen, topicTypeScreenData);
		return new ResponseEntity(
				new MessageResponseData(TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Returns null when the requested changes pass every rule here, otherwise the response of the
	 * first failing rule. topicType and topicScreen are null when the request did not send them.
	 */
	private ResponseEntity patchDataValidity(TopicTypeScreenData topicTypeScreenData, TopicTypeScreen topicTypeScreen,
			TopicType topicType, TopicScreen topicScreen) {
		// A new type or screen must belong to the record's own account; an edit never changes the
		// record's account.
		if (((topicType != null && !topicType.getAccount().isEqualTo(topicTypeScreen.getAccount()))
				|| (topicScreen != null && !topicScreen.getAccount().isEqualTo(topicTypeScreen.getAccount()))))
			return new ResponseEntity(
					new MessageResponseData(
							TopicTypeScreenControllerResponseMessages.TYPE_SCREEN_ACCOUNT_MISMATCH.name()),
					HttpStatus.BAD_REQUEST);
		// Renaming to a name held by another record in the account is refused, while resending the
		// record's current name passes because the match is the same entity.
		if (!QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getName())) {
			TopicTypeScreen existingTypeScreen = topicTypeScreenService
					.getByNameAndAccountName(topicTypeScreenData.getName(), topicTypeScreen.getAccount().getName());
			if (existingTypeScreen != null && !existingTypeScreen.isEqualTo(topicTypeScreen))
				return new ResponseEntity(new MessageResponseData(
						TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_NAME_USED.name()),
						HttpStatus.BAD_REQUEST);
		}
		// These rules read the type and screen named in the request, falling back to the ones
		// currently stored on the entity when not given.
		TopicType newTopicType = topicType != null ? topicType : topicTypeScreen.getTopicType();
		TopicScreen newTopicScreen = topicScreen != null ? topicScreen : topicTypeScreen.getTopicScreen();
		// Rules apply to the combination after the edit. Changing only the screen of a SUB_ type
		// to one showing a folder field is refused, and so is changing only the type to a SUB_ one
		// over a screen that shows a sprint list.
		if (newTopicType.getTopicTypeCategory().getName().contains("SUB_")
				&& newTopicScreen.getVisibleTopicFields().stream()
						.anyMatch(field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name()))) {
			return new ResponseEntity(
					new MessageResponseData(
							TopicTypeScreenControllerResponseMessages.SUB_CATEGORY_SHOULD_NOT_USE_SPRINT_LIST.name()),
					HttpStatus.UNAUTHORIZED);
		}
		if (newTopicType.getTopicTypeCategory().getName().contains("SUB_")
				&& newTopicScreen.getVisibleTopicFields().stream()
						.anyMatch(field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.FOLDER_FIELD.name()))) {
			return new ResponseEntity(
					new MessageResponseData(
							TopicTypeScreenControllerResponseMessages.SUB_CATEGORY_SHOULD_NOT_USE_FOLDER_FIELD.name()),
					HttpStatus.UNAUTHORIZED);
		}
		
		
		// Encoded exactly as in addTopicTypeScreen, so an ON_PREMISE category name is matched
		// against the same marker on both paths.
		String topicCategoryTR =TopicCategories.TEST_RUN.name();
		if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
			try {
				topicCategoryTR =LicenseValuesCryptor.sha1Encode(topicCategoryTR, licenseConfig.getOriginalMachineId());
			} catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (newTopicType.getTopicCategory().getName().contains(topicCategoryTR)
				&& newTopicScreen.getVisibleTopicFields().stream().anyMatch(
						field -> field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name()))) {
			return new ResponseEntity(new MessageResponseData(
					TopicTypeScreenControllerResponseMessages.TEST_RUN_TYPE_SHOULD_NOT_USE_SPRINT_LIST.name()),
					HttpStatus.UNAUTHORIZED);
		}
		// Null tells editTopicTypeScreen to go ahead with the patch.
		return null;
	}

	/**
	 * Deletes a comma-separated list of ids one at a time. Processing stops at the first id that
	 * is malformed, missing, in another account or still in use, after earlier ids have already
	 * been passed to delete.
	 */
	@ApiOperation("delete topic type screen ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity deleteTopicTypeScreen(@RequestParam(required = true) String ids) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// For example ids="a,b" handles a then b; an empty string yields a single empty id, which
		// UUID.fromString rejects, giving INVALID_DATA.
		String[] idsArray = ids.split(",");
		for (String id : idsArray) {
			try {
				TopicTypeScreen topicTypeScreen = topicTypeScreenService.get(UUID.fromString(id));
				if (topicTypeScreen == null) {
					return new ResponseEntity(
							new MessageResponseData(
									TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);

				}
				ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
						topicTypeScreen.getAccount());
				if (userAccountValidity != null)
					return userAccountValidity;
				// A record still referenced by project menu category screens is refused with
				// TOPIC_TYPE_SCREEN_USED and 401 before deletion is attempted.
				if (topicTypeScreen.getProjectMenuTopicCategoryScreens().isEmpty()) {
					topicTypeScreenService.delete(topicTypeScreen);
				} else
					return new ResponseEntity(
							new MessageResponseData(
									TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_USED.name()),
							HttpStatus.UNAUTHORIZED);
			} catch (IllegalArgumentException e) {
				return new ResponseEntity(
						new MessageResponseData(TopicTypeScreenControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			} catch (DataIntegrityViolationException e) {
				// A database constraint failure during delete is reported the same way as a record
				// in use.
				return new ResponseEntity(
						new MessageResponseData(TopicTypeScreenControllerResponseMessages.TOPIC_TYPE_SCREEN_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}
		return new ResponseEntity(
				new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_DELETED.name()), HttpStatus.OK);

	}

	/**
	 * Applies the non-empty request fields and saves. It relies on editTopicTypeScreen having
	 * validated them, because each id is parsed and loaded again here.
	 */
	private void patchTopicTypeScreen(TopicTypeScreen topicTypeScreen, TopicTypeScreenData topicTypeScreenData) {
		if (!QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getTopicTypeId()))
			topicTypeScreen.setTopicType(topicTypeService.get(UUID.fromString(topicTypeScreenData.getTopicTypeId())));
		if (!QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getTopicScreenId()))
			topicTypeScreen
					.setTopicScreen(topicScreenService.get(UUID.fromString(topicTypeScreenData.getTopicScreenId())));
		if (!QacoverageUtils.isNullOrEmpty(topicTypeScreenData.getName()))
			topicTypeScreen.setName(topicTypeScreenData.getName());
		topicTypeScreenService.save(topicTypeScreen);
	}

	/**
	 * The new pairing takes its account from the screen, which equals the type's account once the
	 * mismatch check has passed.
	 */
	private void saveTopicTypeScreen(TopicTypeScreenData topicTypeScreenData, TopicScreen topicScreen,
			TopicType topicType) {
		topicTypeScreenService.save(new TopicTypeScreen(topicTypeScreenData.getName(), topicType, topicScreen,
				topicScreen.getAccount()));
	}

	/**
	 * True when every mandatory field type id of the type's category appears among the field types
	 * of the screen's visible fields. Mandatory {A,B} with visible {A,C} leaves {B} after
	 * removeAll and returns false, while a category with no mandatory types always passes.
	 */
	private boolean topicScreenContainsUniqueFields(TopicScreen topicScreen, TopicType topicType) {
		List<UUID> mandatoryTypes = topicType.getTopicTypeCategory().getMandatoryTopicFieldTypes().stream()
				.map(AbstractEntity::getId).collect(Collectors.toList());
		List<UUID> usedFields = new ArrayList<>();
		topicScreen.getVisibleTopicFields().forEach((item) -> usedFields.add(item.getFieldType().getId()));
		mandatoryTypes.removeAll(usedFields);
		return mandatoryTypes.isEmpty();
	}

	/**
	 * Formats the creation time as yyyy-MM-dd HH:mm:ss in the connected user's account time zone,
	 * not the record's account time zone.
	 */
	private TopicTypeScreenData buildTopicTypeScreenData(TopicTypeScreen topicTypeScreen, User connectedUser) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
		// With host h and folder f the avatar base is h/f/universal-avatars/TOPIC_TYPE/, and the
		// type's avatar file name is appended to it.
		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String workingDir = host + "/"
				+ systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue()
				+ "/universal-avatars/TOPIC_TYPE/";
		// A type without an avatar gets an empty avatar URL; the other fields come from the record
		// and its linked screen and type.
		return new TopicTypeScreenData(topicTypeScreen.getId().toString(), topicTypeScreen.getAccount().getName(),
				topicTypeScreen.getName(), topicTypeScreen.getTopicScreen().getId().toString(),
				topicTypeScreen.getTopicScreen().getName(), topicTypeScreen.getTopicType().getId().toString(),
				topicTypeScreen.getTopicType().getName(),
				topicTypeScreen.getTopicType().getAvatar() != null
						? workingDir + topicTypeScreen.getTopicType().getAvatar().getFileName()
						: "",
				dateFormatter.format(topicTypeScreen.getCreatedAt()));
	}

}
