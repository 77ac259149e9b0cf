/*
 * Serves the REST endpoints under /test-result-status that list, read, create, patch, translate,
 * delete and reorder the result statuses each account defines. Each handler resolves the connected
 * user through UserService and passes that user, with the target account, to
 * QacoverageUtils.checkUserAccountValidity, returning its response whenever it is non-null.
 * Statuses hold an order position within their account, which the private reorder helpers shift by
 * one after deletes and moves, and a weight that add and edit refuse to repeat within an account.
 * Response bodies come from buildTestResultStatusData, which builds each icon URL from FTP
 * settings stored for the default account.
 */
package com.ralvetro.qacoverage.rest.test.result.status;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatus;
import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatusTitle;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.result.status.dto.MoveTestResultStatusValueData;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusControllerResponseMessages;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusData;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusDataList;
import com.ralvetro.qacoverage.rest.test.result.status.dto.TestResultStatusTitleData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.language.LanguageService;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handlers return a raw ResponseEntity whose body is either a DTO or a MessageResponseData holding
 * an enum constant's name, so clients tell outcomes apart by that name as well as by the HTTP
 * status.
 */
@RestController
@RequestMapping("/test-result-status")
@CrossOrigin("*")
@Api("/test-result-status")
public class TestResultStatusController {

	@Autowired
	private UserService userService;

	@Autowired
	private AccountService accountService;

	@Autowired
	private LanguageService languageService;

	@Autowired
	private TestResultStatusService testResultStatusService;

	@Autowired
	private SystemParameterService systemParameterService;

	@Autowired
	private AvatarService avatarService;

	@Autowired
	private MediaService mediaService;

	/**
	 * Account whose system parameters supply the FTP host and folder for every icon URL, whichever
	 * account the status itself belongs to.
	 */
	@Value("${account.default}")
	private String defaultAccountName;

	/**
	 * Pages one account's statuses, optionally filtered by keyword, and returns them wrapped with
	 * the total match count.
	 */
	@ApiOperation("Get All Test Result statuses by account per page")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS' )")
	@GetMapping(value = "/account/{accountName}", produces = "application/json")
	public ResponseEntity getAllTestResultStatusesByAccountPerPage(@PathVariable String accountName,
			@RequestParam(required = true) int page, @RequestParam(required = true) int limit,
			@RequestParam(required = false) String search) {

		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null)
			return userAccountValidity;

		// The client sends a one-based page while the service takes a zero-based index, so page=1
		// selects index 0.
		int selectedPage = page - 1;
		int total = 0;

		List<TestResultStatus> testResultStatuses;
		// A null or empty search takes the unfiltered branch; each branch pairs its list query
		// with the matching count query, so total always reflects the same filter as the page.
		if (!QacoverageUtils.isNullOrEmpty(search)) {
			testResultStatuses = testResultStatusService.getAllPerPageAndKeyword(selectedPage, limit, search,
					connectedUser, accountName);
			total = testResultStatusService.countAllByKeyword(search, connectedUser, accountName);
		} else {
			testResultStatuses = testResultStatusService.getAllPerPage(selectedPage, limit, connectedUser, accountName);
			total = testResultStatusService.countAll(connectedUser, accountName);
		}

		List<TestResultStatusData> testResultStatusData = new ArrayList<>();
		for (TestResultStatus testResultStatus : testResultStatuses) {
			testResultStatusData.add(buildTestResultStatusData(testResultStatus, connectedUser));
		}
		// Total is independent of the page size: with 23 matches, limit 10 and page 3, the list
		// holds 3 items while total is 23.
		return new ResponseEntity(new TestResultStatusDataList(total, testResultStatusData), HttpStatus.OK);
	}

	/**
	 * Unlike the paged endpoint, this returns a bare JSON array with no total and carries no
	 * PreAuthorize of its own, so the account check below is its only gate in this class.
	 */
	@ApiOperation("Get All Test Result statuses by account ")
	@GetMapping(value = "/account/{accountName}/all", produces = "application/json")
	public ResponseEntity getAllTestResultStatusesByAccount(@PathVariable String accountName) {

		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
				accountService.getByName(accountName));
		if (userAccountValidity != null)
			return userAccountValidity;

		List<TestResultStatus> testResultStatuses;
		testResultStatuses = testResultStatusService.getAll(connectedUser, accountName);

		List<TestResultStatusData> testResultStatusData = new ArrayList<>();
		for (TestResultStatus testResultStatus : testResultStatuses) {
			testResultStatusData.add(buildTestResultStatusData(testResultStatus, connectedUser));
		}
		return new ResponseEntity(testResultStatusData, HttpStatus.OK);
	}

	@ApiOperation("Get Test Result status by id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS', 'VIEW_TEST_RUN')")
	@GetMapping(value = "/{id}", produces = "application/json")
	public ResponseEntity getTestResultStatusById(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		TestResultStatus testResultStatus;
		try {
			// UUID.fromString throws IllegalArgumentException on a malformed id, which the catch
			// below turns into a 400 INVALID_DATA.
			testResultStatus = testResultStatusService.get(UUID.fromString(id));

			// The not-found check must come before the account check, because the account is read
			// from the fetched status.
			if (testResultStatus == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					testResultStatus.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity(buildTestResultStatusData(testResultStatus, connectedUser), HttpStatus.OK);
	}

	/**
	 * Creates a status after validating the whole payload, the caller's account, weight uniqueness
	 * and the chosen icon, in that order.
	 */
	@ApiOperation("Add Test Result status")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping(value = "", consumes = "application/json")
	public ResponseEntity addTestResultStatus(@RequestBody TestResultStatusData testResultStatusData) {
		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());

		// Required: a non-empty title list, account name, color, weight, isActive, isExecuted, and
		// at least one of avatarKey or mediaId; supplying both passes this check.
		if (testResultStatusData.getTitles() == null || testResultStatusData.getTitles().isEmpty()
				|| QacoverageUtils.isNullOrEmpty(testResultStatusData.getAccountName())
				|| (QacoverageUtils.isNullOrEmpty(testResultStatusData.getAvatarKey())
						&& QacoverageUtils.isNullOrEmpty(testResultStatusData.getMediaId()))
				|| QacoverageUtils.isNullOrEmpty(testResultStatusData.getColor())
				|| testResultStatusData.getWeight() == null || testResultStatusData.getIsActive() == null
				|| testResultStatusData.getIsExecuted() == null) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// A single title with empty text or a language code unknown to LanguageService rejects the
		// whole request.
		if (testResultStatusData.getTitles().stream()
				.filter(p -> (QacoverageUtils.isNullOrEmpty(p.getTitle())
						|| languageService.getByCode(p.getLanguage()) == null))
				.count() > 0) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		// Payload checks run first, so a malformed body gets 400 before the account is even looked
		// up.
		Account account = accountService.getByName(testResultStatusData.getAccountName());
		ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser, account);
		if (userAccountValidity != null)
			return userAccountValidity;

		// Weight must be unique within the account; a clash answers 401 with the
		// weight-already-defined message.
		if (testResultStatusService.getByAccountAndWeight(account, testResultStatusData.getWeight()) != null) {
			return new ResponseEntity(
					new MessageResponseData(
							TestResultStatusControllerResponseMessages.TEST_RESUT_STATUS_WEIGHT_ALREADY_DEFINED
									.name()),
					HttpStatus.UNAUTHORIZED);
		}

		// The avatar key must resolve to an avatar of type STATUS_FIELD, not just any avatar.
		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getAvatarKey()) && avatarService.getByKeyAndType(
				testResultStatusData.getAvatarKey(), AvatarTypes.STATUS_FIELD) == null) {
			return new ResponseEntity(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()),
					HttpStatus.BAD_REQUEST);
		}

		// A well-formed media id that matches no Media is rejected as INVALID_STATUS_ICON.
		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getMediaId())
				&& mediaService.getById(UUID.fromString(testResultStatusData.getMediaId())) == null) {
			return new ResponseEntity(
					new MessageResponseData(
							TestResultStatusControllerResponseMessages.INVALID_STATUS_ICON.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Every reference has been checked by now; saveTestResultStatus fetches the avatar, media
		// and languages again to build the entity.
		saveTestResultStatus(testResultStatusData, account);
		return new ResponseEntity(
				new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_ADDED.name()),
				HttpStatus.CREATED);
	}

	/**
	 * Partial update: only the id is required, and null or empty fields in the body keep their
	 * stored values.
	 */
	@ApiOperation("Edit Test Result status")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value = "", consumes = "application/json")
	public ResponseEntity editTestResultStatus(@RequestBody TestResultStatusData testResultStatusData) {
		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		TestResultStatus testResultStatus;
		try {
			// The id comes from the body rather than the path; a malformed value lands in the
			// IllegalArgumentException catch below.
			testResultStatus = testResultStatusService.get(UUID.fromString(testResultStatusData.getId()));

			if (testResultStatus == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					testResultStatus.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
			// Default statuses are read-only; this check runs only after the account check, so a
			// user of another account sees the account error instead.
			if (testResultStatus.isDefault())
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.CANNOT_EDIT_DEFAULT_TEST_RESULT_STATUS.name()),
						HttpStatus.UNAUTHORIZED);
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// A weight is checked only when sent; the clash test excludes the status itself through
		// isEqualTo, so resending its current weight passes.
		if (testResultStatusData.getWeight() != null) {
			TestResultStatus testResultStatusExisting = testResultStatusService
					.getByAccountAndWeight(testResultStatus.getAccount(), testResultStatusData.getWeight());

			if (testResultStatusExisting != null && !testResultStatus.isEqualTo(testResultStatusExisting)) {
				return new ResponseEntity(
						new MessageResponseData(
								TestResultStatusControllerResponseMessages.TEST_RESUT_STATUS_WEIGHT_ALREADY_DEFINED
										.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}

		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getAvatarKey()) && avatarService.getByKeyAndType(
				testResultStatusData.getAvatarKey(), AvatarTypes.STATUS_FIELD) == null) {
			return new ResponseEntity(
					new MessageResponseData(AvatarControllerResponseMessages.INVALID_AVATAR.name()),
					HttpStatus.BAD_REQUEST);
		}

		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getMediaId())
				&& mediaService.getById(UUID.fromString(testResultStatusData.getMediaId())) == null) {
			return new ResponseEntity(
					new MessageResponseData(
							TestResultStatusControllerResponseMessages.INVALID_STATUS_ICON.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Titles are optional on edit, but when present they are validated all-or-nothing, just as
		// on add.
		if (testResultStatusData.getTitles() != null && !testResultStatusData.getTitles().isEmpty()) {
			if (testResultStatusData.getTitles().stream()
					.filter(p -> (QacoverageUtils.isNullOrEmpty(p.getTitle())
							|| languageService.getByCode(p.getLanguage()) == null))
					.count() > 0) {
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
			}
		}

		// Every check above precedes any write, so a rejected request changes nothing.
		patchTestResultStatus(testResultStatus, testResultStatusData);
		return new ResponseEntity(
				new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_UPDATED.name()),
				HttpStatus.OK);
	}

	/**
	 * Upserts a single translation of one status's title, keyed by the language code in the body.
	 */
	@ApiOperation("Save title traduction by Test Result status id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PutMapping(value = "/{id}/translate-title", consumes = "application/json")
	public ResponseEntity updateTitleByLanguage(@PathVariable String id,
			@RequestBody TestResultStatusTitleData testResultStatusTitleData) {
		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		TestResultStatus testResultStatus;
		try {
			testResultStatus = testResultStatusService.get(UUID.fromString(id));
			if (testResultStatus == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					testResultStatus.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
			if (testResultStatus.isDefault())
				return new ResponseEntity(new MessageResponseData(
						TestResultStatusControllerResponseMessages.CANNOT_EDIT_DEFAULT_TEST_RESULT_STATUS.name()),
						HttpStatus.UNAUTHORIZED);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}


		// Title text and language are checked only after the status lookup, account and default
		// checks have all passed.
		if (QacoverageUtils.isNullOrEmpty(testResultStatusTitleData.getTitle())
				|| languageService.getByCode(testResultStatusTitleData.getLanguage()) == null) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Overwrites the existing title for that language if there is one, otherwise creates it.
		saveTestResultStatusTitle(testResultStatusTitleData, testResultStatus);
		return new ResponseEntity(
				new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_TITLE_SAVED.name()),
				HttpStatus.OK);
	}

	/**
	 * Returns one translation of a status's title for the language code in the path.
	 */
	@ApiOperation("Get title traduction by Test Result status id")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@GetMapping(value = "/{id}/translate-title/{lang}", produces = "application/json")
	public ResponseEntity getTitleByLanguage(@PathVariable String id, @PathVariable String lang) {
		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		try {
			TestResultStatus testResultStatus = testResultStatusService.get(UUID.fromString(id));
			if (testResultStatus == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					testResultStatus.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// An unknown language code answers 404 LANGUAGE_NOT_SUPPORTED, distinct from a status that
		// is not found.
		if (languageService.getByCode(lang) == null) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.LANGUAGE_NOT_SUPPORTED.name()),
					HttpStatus.NOT_FOUND);
		}
		// Parsing id again cannot throw here, since the same string was already parsed
		// successfully inside the try block.
		TestResultStatusTitle title = testResultStatusService.getTitleByTestResultStatusIdAndLanguage(
				UUID.fromString(id), languageService.getByCode(lang));
		// A missing translation still answers 200, with a TITLE_NOT_DEFINED message body, so
		// clients must inspect the body rather than the status code.
		if (title != null) {
			return new ResponseEntity(new TestResultStatusTitleData(title.getTitle(), title.getLanguage().getCode(),
					title.getDescription()), HttpStatus.OK);
		}
		return new ResponseEntity(
				new MessageResponseData(
						TestResultStatusControllerResponseMessages.TITLE_NOT_DEFINED.name()),
				HttpStatus.OK);
	}

	/**
	 * Takes a comma-separated list such as "a,b,c" and handles each id in turn; the loop stops at
	 * the first failing id, after the ids before it have already gone through their delete and
	 * reorder calls.
	 */
	@ApiOperation("delete Test Result status")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping(value = "", produces = "application/json")
	public ResponseEntity deleteTestResultStatus(@RequestParam(required = true) String ids) {
		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		for (String id : ids.split(",")) {
			try {
				TestResultStatus testResultStatus = testResultStatusService.get(UUID.fromString(id));

				if (testResultStatus == null) {
					return new ResponseEntity(
							new MessageResponseData(
									TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
						testResultStatus.getAccount());
				if (userAccountValidity != null)
					return userAccountValidity;
				if (testResultStatus.isDefault()) {
					return new ResponseEntity(new MessageResponseData(
							TestResultStatusControllerResponseMessages.CANNOT_DELETE_DEFAULT_TEST_RESULT_STATUS
									.name()),
							HttpStatus.UNAUTHORIZED);
				}
				// remove selected and reorder Test Result statuses
				testResultStatusService.delete(testResultStatus);
				// Each id's reorder completes before the next id is fetched, so a later deletion
				// in the same request sees orders already shifted by earlier ones.
				reorderTestResultStatusAfterDelete(testResultStatus);
			} catch (IllegalArgumentException e) {
				return new ResponseEntity(
						new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
						HttpStatus.BAD_REQUEST);
			}catch (DataIntegrityViolationException e) {
				return new ResponseEntity(
						new MessageResponseData(
								TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_USED.name()),
						HttpStatus.UNAUTHORIZED);
			}
		}
		return new ResponseEntity(
				new MessageResponseData(
						TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_DELETED.name()),
				HttpStatus.OK);
	}

	/**
	 * Repositions a status: the body's after value is either "first" (any case) or the id of the
	 * status it should follow.
	 */
	@ApiOperation("Move a Topic Field Value")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value = "/move/{statusId}", consumes = "application/json")
	public ResponseEntity moveTestResultStatus(@PathVariable String statusId,
			@RequestBody MoveTestResultStatusValueData moveTestResultStatusValueData) {
		User connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		try {
			TestResultStatus testResultStatus = testResultStatusService.get(UUID.fromString(statusId));

			if (testResultStatus == null) {
				return new ResponseEntity(
						new MessageResponseData(
								TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
					testResultStatus.getAccount());
			if (userAccountValidity != null)
				return userAccountValidity;

			// reorder Test Result statuses
			if (moveTestResultStatusValueData.getAfter().equalsIgnoreCase("first")) {
				reorderTestResultStatusAfterMoveToFirst(testResultStatus);
			} else {
				TestResultStatus afterTestResultStatus = testResultStatusService
						.get(UUID.fromString(moveTestResultStatusValueData.getAfter()));
				if (afterTestResultStatus == null) {
					return new ResponseEntity(
							new MessageResponseData(
									TestResultStatusControllerResponseMessages.TEST_RESULT_STATUS_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				// Both statuses must share an account, compared by name ignoring case; the
				// target's own account is not passed through checkUserAccountValidity.
				if (!afterTestResultStatus.getAccount().getName()
						.equalsIgnoreCase(testResultStatus.getAccount().getName())) {
					return new ResponseEntity(new MessageResponseData(
							TestResultStatusControllerResponseMessages.INVALID_USER_ACCOUNT.name()),
							HttpStatus.BAD_REQUEST);
				}
				// Direction comes from the current orders: with orders 1..5, moving 2 after 4 is a
				// down move, and moving 4 after 1 is an up move.
				if (testResultStatus.getOrder() < afterTestResultStatus.getOrder()) { // down move
					reorderTestResultStatusDownMove(testResultStatus, afterTestResultStatus);
				} else {
					reorderTestResultStatusUpMove(testResultStatus, afterTestResultStatus); // up move
				}
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity(
					new MessageResponseData(TestResultStatusControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// Success reports the topic screen enum's TOPIC_SCREEN_FIELD_MOVED name, so clients see
		// that constant for this endpoint.
		return new ResponseEntity(
				new MessageResponseData(
						TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_MOVED.name()),
				HttpStatus.OK);
	}

	/**
	 * Closes the gap left by a deleted status. Every status after it moves down by one, so orders
	 * 1..5 with 3 deleted leave 4 and 5 as 3 and 4. It runs after the delete, with the deleted
	 * status still marking the position.
	 */
	private void reorderTestResultStatusAfterDelete(TestResultStatus testResultStatus) {
		List<TestResultStatus> nextStatuses = testResultStatusService
				.getTestResultStatusAfterSelected(testResultStatus);
		for (TestResultStatus status : nextStatuses) {
			// Pre-decrement stores old order minus one, and each shifted status is saved
			// individually.
			int oldOrder = status.getOrder();
			status.setOrder(--oldOrder);
			testResultStatusService.save(status);
		}
	}

	/**
	 * Moves a status to a later position by giving it the target's order and shifting the statuses
	 * in between up by one to fill the vacated slot.
	 */
	private void reorderTestResultStatusDownMove(TestResultStatus testResultStatus,
			TestResultStatus afterTestResultStatus) {
		List<TestResultStatus> nextStatuses = testResultStatusService
				.getTestResultStatusBetweenSelected(testResultStatus, afterTestResultStatus);
		// Example with orders 1..5, moving 2 after 4: the moved status takes 4, and if the service
		// returns the statuses at 3 and 4, they become 2 and 3, giving 1, 3→2, 4→3, 2→4, 5.
		testResultStatus.setOrder(afterTestResultStatus.getOrder());
		testResultStatusService.save(testResultStatus);
		for (TestResultStatus status : nextStatuses) {
			int oldOrder = status.getOrder();
			status.setOrder(--oldOrder);
			testResultStatusService.save(status);
		}
	}

	/**
	 * Moves a status to an earlier position directly after the target and pushes the statuses in
	 * between down the list by one.
	 */
	private void reorderTestResultStatusUpMove(TestResultStatus testResultStatus,
			TestResultStatus afterTestResultStatus) {
		List<TestResultStatus> nextStatuses = testResultStatusService
				.getTestResultStatusBetweenSelected(testResultStatus, afterTestResultStatus);
		// Example with orders 1..5, moving 4 after 1: the moved status takes 2, and if the service
		// returns the statuses at 2 and 3, they become 3 and 4, leaving 5 untouched.
		testResultStatus.setOrder(afterTestResultStatus.getOrder() + 1);
		testResultStatusService.save(testResultStatus);
		for (TestResultStatus status : nextStatuses) {
			int oldOrder = status.getOrder();
			status.setOrder(++oldOrder);
			testResultStatusService.save(status);
		}
	}

	/**
	 * Moves a status to order 1 by first bumping every status the service reports before it by
	 * one.
	 */
	private void reorderTestResultStatusAfterMoveToFirst(TestResultStatus testResultStatus) {
		List<TestResultStatus> nextStatuses = testResultStatusService.getTestResultStatusBeforeSelected(testResultStatus);
		for (TestResultStatus status : nextStatuses) {
			int oldOrder = status.getOrder();
			status.setOrder(++oldOrder);
			testResultStatusService.save(status);
		}
		// Example with orders 1..5, moving 4 to first: 1, 2 and 3 become 2, 3 and 4, the moved
		// status takes 1, and 5 stays. The shift is saved before position 1 is taken.
		testResultStatus.setOrder(1);
		testResultStatusService.save(testResultStatus);
	}

	/**
	 * Converts one entity into its response DTO, with titles, icon URL, icon reference and a
	 * formatted creation time.
	 */
	private TestResultStatusData buildTestResultStatusData(TestResultStatus testResultStatus, User connectedUser) {
		// A new formatter is created per call because SimpleDateFormat holds mutable state;
		// createdAt is rendered as yyyy-MM-dd HH:mm:ss in UTC whatever the server's zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		List<TestResultStatusTitleData> titles = new ArrayList<>();
		List<TestResultStatusTitle> testResultStatusTitles = testResultStatusService
				.getTitlesByStatusId(testResultStatus.getId());
		Avatar avatar = testResultStatus.getAvatar();
		String iconPath = getAvatarPath(avatar, testResultStatus);
		String mediaId = null;
		String avatarKey = null;
		// The DTO sets only one of avatarKey and mediaId; with no avatar, the icon's id is read,
		// so this relies on each status having one of the two.
		if (avatar != null) {
			avatarKey = testResultStatus.getAvatar().getKey();
		} else {
			mediaId = testResultStatus.getIcon().getId().toString();
		}

		// Titles are sorted by their text in natural String order, which is case-sensitive, not by
		// language.
		testResultStatusTitles.stream().forEach(e -> titles
				.add(new TestResultStatusTitleData(e.getTitle(), e.getLanguage().getCode(), e.getDescription())));
		Comparator<TestResultStatusTitleData> ascendingComparator = Comparator
				.comparing(TestResultStatusTitleData::getTitle);
		return new TestResultStatusData(testResultStatus.getId().toString(),
				titles.stream().sorted(ascendingComparator).collect(Collectors.toList()),
				testResultStatus.getAccount().getName(), dateFormatter.format(testResultStatus.getCreatedAt()),
				iconPath, avatarKey, mediaId, testResultStatus.getColor(), testResultStatus.isActive(),
				testResultStatus.isDefault(), testResultStatus.isExecuted(), testResultStatus.getOrder(),
				testResultStatus.getWeight());
	}

	/**
	 * Builds the public URL of a status icon from two system parameters of the default account; it
	 * runs once per status, so listing N statuses performs 2N parameter lookups.
	 */
	private String getAvatarPath(Avatar avatar, TestResultStatus testResultStatus) {
		String baseFolder = systemParameterService
				.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
		String host = systemParameterService
				.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
		String iconFtpFolder = "/universal-avatars/STATUS_FIELD";
		// Default statuses take their avatar from the EXECUTION_STATUS folder, all others from
		// STATUS_FIELD.
		if (testResultStatus.isDefault())
			iconFtpFolder = "/universal-avatars/EXECUTION_STATUS";

		// Avatar form is host/folder/universal-avatars/<type>/<fileName>; uploaded media form is
		// host/folder/attachments/<accountId>/test-result-status/<statusId>/<mediaId><extension>,
		// with the extension appended directly after the id.
		return avatar != null
				? host + "/" + baseFolder + iconFtpFolder + "/" + testResultStatus.getAvatar().getFileName()
				: host + "/" + baseFolder + "/attachments" + "/" + testResultStatus.getAccount().getId().toString()
						+ "/test-result-status/" + testResultStatus.getId().toString() + "/"
						+ testResultStatus.getIcon().getId() + testResultStatus.getIcon().getExtension();
	}

	/**
	 * Applies only the fields present in the request to an already validated status, then upserts
	 * any titles.
	 */
	private void patchTestResultStatus(TestResultStatus testResultStatus, TestResultStatusData testResultStatusData) {

		// Avatar and media are mutually exclusive here: setting one clears the other.
		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getAvatarKey())) {
			testResultStatus.setIcon(null);
			testResultStatus.setAvatar(avatarService.getByKeyAndType(testResultStatusData.getAvatarKey(),
					AvatarTypes.STATUS_FIELD));
		}

		// If a request sends both an avatar key and a media id, this later block wins, leaving the
		// media icon and no avatar.
		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getMediaId())) {
			testResultStatus.setIcon(mediaService.getById(UUID.fromString(testResultStatusData.getMediaId())));
			testResultStatus.setAvatar(null);
		}

		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getColor())) {
			testResultStatus.setColor(testResultStatusData.getColor());
		}

		if (testResultStatusData.getIsActive() != null) {
			testResultStatus.setActive(testResultStatusData.getIsActive());
		}

		if (testResultStatusData.getIsExecuted() != null) {
			testResultStatus.setExecuted(testResultStatusData.getIsExecuted());
		}

		if (testResultStatusData.getWeight() != null) {
			testResultStatus.setWeight(testResultStatusData.getWeight());
		}

		// The status is saved before titles are written, because title upserts look the title up
		// by this status's id.
		testResultStatusService.save(testResultStatus);

		// Titles are upserted per language; languages not mentioned in the request keep their
		// existing translations.
		if (testResultStatusData.getTitles() != null && !testResultStatusData.getTitles().isEmpty()) {
			testResultStatusData.getTitles().stream().forEach(e -> saveTestResultStatusTitle(e, testResultStatus));
		}
	}

	/**
	 * Builds and saves a new status from a validated add request; titles are created from the
	 * request alongside it.
	 */
	private void saveTestResultStatus(TestResultStatusData testResultStatusData, Account account) {
		List<TestResultStatusTitle> titles = new ArrayList<>();
		testResultStatusData.getTitles().stream().forEach(
				e -> titles.add(new TestResultStatusTitle(e.getTitle(), e.getDescription(),
						languageService.getByCode(e.getLanguage()))));

		Avatar avatar = null;
		Media media = null;
		// Avatar and media are resolved independently, so a request carrying both stores both on
		// the new status.
		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getAvatarKey())) {
			avatar = avatarService.getByKeyAndType(testResultStatusData.getAvatarKey(), AvatarTypes.STATUS_FIELD);
		}

		if (!QacoverageUtils.isNullOrEmpty(testResultStatusData.getMediaId())) {
			media = mediaService.getById(UUID.fromString(testResultStatusData.getMediaId()));
		}

		// The new status is appended at the end of its account's order: if the highest order is 7,
		// it gets 8.
		testResultStatusService
				.save(new TestResultStatus(testResultStatusData.getColor(), false, testResultStatusData.getIsActive(),
						testResultStatusData.getIsExecuted(),
						testResultStatusService.getLastOrderByAccount(account) + 1, account, avatar, media,
						testResultStatusData.getWeight(), titles));
	}

	/**
	 * Upserts one title: it looks up the existing title by status id and language, and either
	 * overwrites it or creates a new one linked to the status.
	 */
	private void saveTestResultStatusTitle(TestResultStatusTitleData titleData, TestResultStatus testResultStatus) {
		TestResultStatusTitle title = testResultStatusService.getTitleByTestResultStatusIdAndLanguage(
				testResultStatus.getId(), languageService.getByCode(titleData.getLanguage()));
		if (title != null) {
			// Description is copied as sent, so a null description in the request replaces any
			// stored one.
			title.setTitle(titleData.getTitle());
			title.setDescription(titleData.getDescription());
		} else {
			title = new TestResultStatusTitle(titleData.getTitle(), titleData.getDescription(),
					languageService.getByCode(titleData.getLanguage()), testResultStatus);
		}
		// Both branches share this single save, whether the title was updated or newly created.
		testResultStatusService.saveTitle(title);
	}

}
