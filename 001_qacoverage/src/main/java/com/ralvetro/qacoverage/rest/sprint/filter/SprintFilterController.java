/*
 * Serves the REST endpoints under /sprint-filter, which list, read, create, edit and delete a
 * project's saved sprint filters and add or remove a filter's user and topic-type entries. Every
 * handler first resolves the connected user from the current username. It then loads the target
 * and answers 404 when the target is missing or is a private filter owned by someone else. Next it
 * passes the account, the caller's project assignment and the MANAGE_SPRINT/VIEW_SPRINT
 * permissions to QacoverageUtils.checkUserAuthorization, and returns that method's response
 * whenever it is non-null. Malformed UUIDs surface as IllegalArgumentException and become 400
 * INVALID_DATA, while successful writes reload the filter by id before buildSprintFilterData turns
 * it into the response body.
 */
package com.ralvetro.qacoverage.rest.sprint.filter;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilter;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterTopicType;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintFilterUser;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.sprint.filter.dto.SprintFilterControllerResponseMessages;
import com.ralvetro.qacoverage.rest.sprint.filter.dto.SprintFilterData;
import com.ralvetro.qacoverage.rest.sprint.filter.dto.SprintFilterPostData;
import com.ralvetro.qacoverage.rest.sprint.filter.dto.SprintFilterTopicTypeData;
import com.ralvetro.qacoverage.rest.sprint.filter.dto.SprintFilterUserData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.user.dto.UserControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.filter.SprintFilterService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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

/**
 * Cross-origin requests are accepted from any origin, and every handler returns a raw
 * ResponseEntity whose body is either SprintFilterData, a list of it, or a MessageResponseData
 * whose text is an enum constant name.
 */
@RestController
@RequestMapping("/sprint-filter")
@CrossOrigin(origins = {"*"})
@Api(value = "/sprint-filter")
public class SprintFilterController {

	@Autowired
	private SprintFilterService sprintFilterService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private UserService userService;

	// The account name comes from the account.default property. It is used only to look up the
	// ftp_host_url and ftp_folder_path system parameters, so avatar URLs are built from that
	// account's settings whatever account the filter's project belongs to.
	@Value("${account.default}")
	private String defaultAccountName;

	@Autowired
	private SystemParameterService systemParameterService;

	@Autowired
	private TopicTypeService topicTypeService;

	// Lists a project's filters for the caller; the optional filter parameter narrows the list to
	// private or public ones, and an absent or empty value lets the service return the unnarrowed
	// list.
	@GetMapping(value = "/project/{projectId}")
	@ApiOperation(value = "Get All sprint filters by project ")
	public ResponseEntity getAllSprintFiltersUnderProject(@PathVariable String projectId,
			@RequestParam(required = false) String filter) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// The filter value is checked before the project is looked up, so a bad value gives 400
		// even for an unknown project. For example "Public" passes because the comparison ignores
		// case, while "shared" is rejected.
		if (!QacoverageUtils.isNullOrEmpty(filter) && (!filter.equalsIgnoreCase("private")
				&& !filter.equalsIgnoreCase("public"))) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_FILTER.name()),
					HttpStatus.BAD_REQUEST);
		}

		Project project;
		try {
			// UUID.fromString throws IllegalArgumentException for a malformed id such as "abc",
			// and the catch below turns that into 400 INVALID_DATA.
			project = projectService.get(UUID.fromString(projectId));
			if (project == null) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// The assignment lookup may yield null when the caller is not on the project, and
			// checkUserAuthorization receives it as is; a non-null result is already a complete
			// error response.
			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					project.getAccount(),
					projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The filter string is passed on with its original case, so the service receives "PUBLIC"
		// or "public" exactly as sent.
		return new ResponseEntity<List<SprintFilterData>>(getAllSprintFilters(project, connectedUser, filter),
				HttpStatus.OK);
	}

	@GetMapping(value = "/{id}")
	@ApiOperation(value = "Get   sprint filters by id ")
	public ResponseEntity getSprintById(@PathVariable String id) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		SprintFilter sprintFilter;
		try {
			sprintFilter = sprintFilterService.getById(UUID.fromString(id));
			// A private filter owned by another user produces the same 404 SPRINT_FILTER_NOT_FOUND
			// as a missing one, and this visibility test runs before the permission check.
			if (sprintFilter == null || (!sprintFilter.isPublic() && !connectedUser.isEqualTo(sprintFilter.getOwner()))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintFilter.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprintFilter.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<SprintFilterData>(buildSprintFilterData(sprintFilter), HttpStatus.OK);

	}

	// Creates a filter owned by the caller in the given project. Every referenced user and topic
	// type is resolved before anything is saved, so any failure leaves nothing written.
	@PostMapping(value = "/project/{projectId}")
	@ApiOperation(value = "Add new sprint filter in project ")
	public ResponseEntity addSprintFilterUnderProject(@PathVariable String projectId,
			@RequestBody SprintFilterPostData sprintFilterPostData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// Name must be non-empty, both id lists and the Boolean public flag must be present; empty
		// lists are accepted and produce a filter with no entries.
		if (QacoverageUtils.isNullOrEmpty(sprintFilterPostData.getName())
				|| sprintFilterPostData.getTopicTypesIds() == null || sprintFilterPostData.getUsersIds() == null
				|| sprintFilterPostData.isPublic() == null) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(TopicTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		try {
			Project project = projectService.get(UUID.fromString(projectId));
			if (project == null) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					project.getAccount(),
					projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// The loop stops at the first user id that is unknown or not assigned to the project,
			// returning 404; with ids [a, b] where b is unassigned, a is resolved but nothing is
			// persisted.
			List<User> usersToAdd = new ArrayList<>();
			for (String userId : sprintFilterPostData.getUsersIds()) {
				User user = userService.get(UUID.fromString(userId));
				if (user == null) {
					return new ResponseEntity<MessageResponseData>(
							new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}

				// check if user is assigned to project
				if (projectService.getAssignedUserByProjectAndUser(project.getId(), user.getId()) == null) {
					return new ResponseEntity<MessageResponseData>(
							new MessageResponseData(
									SprintFilterControllerResponseMessages.USER_NOT_ASSIGNED_TO_PROJECT.name()),
							HttpStatus.NOT_FOUND);
				}

				usersToAdd.add(user);
			}

			List<TopicType> topicTypesToAdd = new ArrayList<>();
			// Each topic-type id must parse and resolve to an existing topic type, otherwise 404
			// TOPIC_TYPE_NOT_FOUND ends the request.
			for (String topicTypeId : sprintFilterPostData.getTopicTypesIds()) {
				TopicType topicType = topicTypeService.get(UUID.fromString(topicTypeId));
				if (topicType == null) {
					return new ResponseEntity<MessageResponseData>(
							new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}

				topicTypesToAdd.add(topicType);
			}

			// The saved entity's id is used to fetch the filter again, so the response body
			// reflects the persisted users and topic types.
			SprintFilter addedSprintFilter = addNewSprintFilter(sprintFilterPostData.getName(),
					sprintFilterPostData.isPublic(), usersToAdd, topicTypesToAdd, project, connectedUser);

			return new ResponseEntity<SprintFilterData>(
					buildSprintFilterData(sprintFilterService.getById(addedSprintFilter.getId())), HttpStatus.CREATED);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

	}

	// Adds one user to an existing filter; the user must exist, be assigned to the filter's
	// project and not already be in the filter.
	@PostMapping(value = "/{id}/user")
	@ApiOperation(value = "Add  user to sprint filter")
	public ResponseEntity addUserToSprintFilter(@PathVariable String id,
			@RequestBody SprintFilterUserData sprintFilterUserData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// A missing or empty userId is rejected with 400 before any lookup or permission check.
		if (QacoverageUtils.isNullOrEmpty(sprintFilterUserData.getUserId())) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(TopicTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		SprintFilter sprintFilter;
		User user;
		try {

			sprintFilter = sprintFilterService.getById(UUID.fromString(id));
			if (sprintFilter == null || (!sprintFilter.isPublic() && !connectedUser.isEqualTo(sprintFilter.getOwner()))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintFilter.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprintFilter.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// Parsing the body's userId also happens inside the try, so a malformed value gives
			// 400 INVALID_DATA just like a bad path id.
			user = userService.get(UUID.fromString(sprintFilterUserData.getUserId()));
			if (user == null) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// check if user is assigned to project
			if (projectService.getAssignedUserByProjectAndUser(sprintFilter.getProject().getId(), user.getId()) == null) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(
								SprintFilterControllerResponseMessages.USER_NOT_ASSIGNED_TO_PROJECT.name()),
						HttpStatus.UNAUTHORIZED);
			}

			// Duplicates are detected by comparing each existing entry's user with isEqualTo; a
			// repeat request answers 401 USER_ALREADY_ADDED and changes nothing.
			if (sprintFilter.getSprintFilterUsers().stream().anyMatch(item -> item.getUser().isEqualTo(user))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(SprintFilterControllerResponseMessages.USER_ALREADY_ADDED.name()),
						HttpStatus.UNAUTHORIZED);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// These steps run outside the try because every other path through it has already
		// returned, so sprintFilter and user are both assigned here.
		sprintFilter.addUser(user);
		sprintFilterService.save(sprintFilter);

		return new ResponseEntity<SprintFilterData>(
				buildSprintFilterData(sprintFilterService.getById(sprintFilter.getId())), HttpStatus.CREATED);
	}

	// Adds one topic type to an existing filter. The visibility and permission checks match those
	// for adding a user, and the topic type only has to exist and not already be present.
	@PostMapping(value = "/{id}/topic-type")
	@ApiOperation(value = "Add topic type to sprint filter ")
	public ResponseEntity addTopicTypeToSprintFilter(@PathVariable String id,
			@RequestBody SprintFilterTopicTypeData sprintFilterTopicTypeData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		if (QacoverageUtils.isNullOrEmpty(sprintFilterTopicTypeData.getTopicTypeId())) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(TopicTypeControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		SprintFilter sprintFilter;

		TopicType topicType;

		try {

			sprintFilter = sprintFilterService.getById(UUID.fromString(id));
			if (sprintFilter == null || (!sprintFilter.isPublic() && !connectedUser.isEqualTo(sprintFilter.getOwner()))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintFilter.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprintFilter.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			topicType = topicTypeService.get(UUID.fromString(sprintFilterTopicTypeData.getTopicTypeId()));
			if (topicType == null) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(TopicTypeControllerResponseMessages.TOPIC_TYPE_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			// Uses isEqualTo on the entry's topic type; a topic type already in the filter yields
			// 401 TOPIC_TYPE_ALREADY_ADDED.
			if (sprintFilter.getSprintFilterTopicTypes().stream()
					.anyMatch(item -> item.getTopicType().isEqualTo(topicType))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(
								SprintFilterControllerResponseMessages.TOPIC_TYPE_ALREADY_ADDED.name()),
						HttpStatus.UNAUTHORIZED);
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The entry is added to the loaded filter and saved, and the following reload returns the
		// filter with the new topic type.
		sprintFilter.addTopicType(topicType);
		sprintFilterService.save(sprintFilter);

		return new ResponseEntity<SprintFilterData>(
				buildSprintFilterData(sprintFilterService.getById(sprintFilter.getId())), HttpStatus.CREATED);
	}

	// Partially updates a filter: fields absent from the body keep their current values, and
	// patchSprintFilter applies the changes.
	@PatchMapping(value = "/{id}")
	@ApiOperation(value = "Edit sprint filter")
	public ResponseEntity editSprintFilter(@PathVariable String id,
			@RequestBody SprintFilterPostData sprintFilterPostData) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		SprintFilter sprintFilter;

		try {
			sprintFilter = sprintFilterService.getById(UUID.fromString(id));
			if (sprintFilter == null || (!sprintFilter.isPublic() && !connectedUser.isEqualTo(sprintFilter.getOwner()))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintFilter.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprintFilter.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// User ids are resolved and checked for project assignment before patchSprintFilter
			// runs, so an unknown or unassigned user stops the request before the filter is
			// modified.
			if (sprintFilterPostData.getUsersIds() != null) {
				for (String userId : sprintFilterPostData.getUsersIds()) {
					User user = userService.get(UUID.fromString(userId));
					if (user == null) {
						return new ResponseEntity<MessageResponseData>(
								new MessageResponseData(UserControllerResponseMessages.USER_NOT_FOUND.name()),
								HttpStatus.NOT_FOUND);
					}

					// check if user is assigned to project
					if (projectService.getAssignedUserByProjectAndUser(sprintFilter.getProject().getId(),
							user.getId()) == null) {
						return new ResponseEntity<MessageResponseData>(
								new MessageResponseData(
										SprintFilterControllerResponseMessages.USER_NOT_ASSIGNED_TO_PROJECT.name()),
								HttpStatus.NOT_FOUND);
					}
				}
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The patch is applied only after every check above has passed, and the filter is then
		// reloaded so the response shows the saved state.
		patchSprintFilter(sprintFilter, sprintFilterPostData);

		return new ResponseEntity<SprintFilterData>(
				buildSprintFilterData(sprintFilterService.getById(sprintFilter.getId())), HttpStatus.OK);
	}

	// Deletes a whole filter after the usual visibility and permission checks.
	@DeleteMapping(value = "/{id}")
	@ApiOperation(value = "Delete sprint filter")
	public ResponseEntity deleteSprintFilter(@PathVariable String id) {
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {

			SprintFilter sprintFilter = sprintFilterService.getById(UUID.fromString(id));
			if (sprintFilter == null || (!sprintFilter.isPublic() && !connectedUser.isEqualTo(sprintFilter.getOwner()))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintFilter.getProject().getAccount(), projectService
							.getAssignedUserByProjectAndUser(sprintFilter.getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

			// A DataIntegrityViolationException raised during this delete is answered with 401
			// SPRINT_FILTER_USED instead of reaching the caller as a server error.
			sprintFilterService.delete(sprintFilter);

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		catch (DataIntegrityViolationException e) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_USED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		return new ResponseEntity<MessageResponseData>(
				new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_DELETED.name()),
				HttpStatus.OK);
	}

	// The path id names a filter's user entry, not a user. It is the first identifier that
	// buildFilterUsersData puts in each SprintFilterUserData.
	@DeleteMapping(value = "/user/{id}")
	@ApiOperation(value = "Delete sprint filter user")
	public ResponseEntity deleteSprintFilterUser(@PathVariable String id) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		SprintFilterUser sprintFilterUser;

		try {

			sprintFilterUser = sprintFilterService.getSprintFilterUserById(UUID.fromString(id));
			// Visibility is judged on the entry's parent filter, so entries of another user's
			// private filter are reported as not found.
			if (sprintFilterUser == null || (!sprintFilterUser.getSprintFilter().isPublic()
					&& !connectedUser.isEqualTo(sprintFilterUser.getSprintFilter().getOwner()))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(
								SprintFilterControllerResponseMessages.SPRINT_FILTER_USER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintFilterUser.getSprintFilter().getProject().getAccount(),
					projectService.getAssignedUserByProjectAndUser(sprintFilterUser.getSprintFilter().getProject().getId(),
							connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// The entry is removed through the service, and the response carries only a confirmation
		// message, not the updated filter.
		sprintFilterService.deleteSprintFilterUser(sprintFilterUser);
		return new ResponseEntity<MessageResponseData>(
				new MessageResponseData(SprintFilterControllerResponseMessages.SPRINT_FILTER_USER_DELETED.name()),
				HttpStatus.OK);

	}

	// Removes one topic-type entry, addressed by the entry id that buildFilterTopicTypesData puts
	// first in each SprintFilterTopicTypeData.
	@DeleteMapping(value = "/topic-type/{id}")
	@ApiOperation(value = "Delete sprint filter topic type")
	public ResponseEntity deleteSprintFilterTopicType(@PathVariable String id) {

		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		SprintFilterTopicType sprintFilterTopicType;

		try {

			// The lookup and its visibility test run on the entry's parent filter, in the same way
			// as for user entries.
			sprintFilterTopicType = sprintFilterService.getSprintFilterTopicTypeById(UUID.fromString(id));
			if (sprintFilterTopicType == null || (!sprintFilterTopicType.getSprintFilter().isPublic()
					&& !connectedUser.isEqualTo(sprintFilterTopicType.getSprintFilter().getOwner()))) {
				return new ResponseEntity<MessageResponseData>(
						new MessageResponseData(
								SprintFilterControllerResponseMessages.SPRINT_FILTER_USER_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}

			ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser,
					sprintFilterTopicType.getSprintFilter().getProject().getAccount(),
					projectService.getAssignedUserByProjectAndUser(
							sprintFilterTopicType.getSprintFilter().getProject().getId(), connectedUser.getId()),
					Arrays.asList("MANAGE_SPRINT", "VIEW_SPRINT"));
			if (userAccountValidity != null) {
				return userAccountValidity;
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<MessageResponseData>(
					new MessageResponseData(SprintFilterControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// As with user entries, only a confirmation message is returned after deletion.
		sprintFilterService.deleteSprintFilterTopicType(sprintFilterTopicType);
		return new ResponseEntity<MessageResponseData>(new MessageResponseData(
				SprintFilterControllerResponseMessages.SPRINT_FILTER_TOPIC_TYPE_DELETED.name()), HttpStatus.OK);

	}

	// Builds the filter with the connected user as owner, attaches all resolved users and topic
	// types, and saves once; the returned entity supplies the id used for the reload.
	private SprintFilter addNewSprintFilter(String name, boolean isPublic, List<User> users,
			List<TopicType> topicTypes, Project project, User connectedUser) {
		SprintFilter addedSprintFilter = new SprintFilter(name, connectedUser, isPublic, project);
		addedSprintFilter.addAllUsers(users);
		addedSprintFilter.addAllTopicTypes(topicTypes);
		return sprintFilterService.save(addedSprintFilter);
	}

	// Name changes only when the body gives a non-empty name, and the public flag changes only
	// when it is non-null. Each id list replaces the current entries only when it is non-null and
	// non-empty, so sending [] leaves that list unchanged.
	private void patchSprintFilter(SprintFilter sprintFilter, SprintFilterPostData sprintFilterPostData) {
		if (!QacoverageUtils.isNullOrEmpty(sprintFilterPostData.getName())) {
			sprintFilter.setName(sprintFilterPostData.getName());
		}

		if (sprintFilterPostData.isPublic() != null) {
			sprintFilter.setPublic(sprintFilterPostData.isPublic());
		}

		if (sprintFilterPostData.getUsersIds() != null && !sprintFilterPostData.getUsersIds().isEmpty()) {
			// Clearing before re-adding makes the body's list replace the old entries instead of
			// merging with them; with users [a, b] the filter ends with exactly a and b.
			sprintFilter.getSprintFilterUsers().clear();
			for (String userId : sprintFilterPostData.getUsersIds()) {
				User user = userService.get(UUID.fromString(userId));

				sprintFilter.addUser(user);
			}
		}

		if (sprintFilterPostData.getTopicTypesIds() != null && !sprintFilterPostData.getTopicTypesIds().isEmpty()) {

			sprintFilter.getSprintFilterTopicTypes().clear();
			for (String topicTypeId : sprintFilterPostData.getTopicTypesIds()) {
				// Topic types are looked up here without a prior check in editSprintFilter. A
				// malformed id throws outside the handler's try, and the lookup result is passed
				// straight to addTopicType.
				TopicType topicType = topicTypeService.get(UUID.fromString(topicTypeId));

				sprintFilter.addTopicType(topicType);
			}
		}

		// All changes are persisted in one save after every field has been applied.
		sprintFilterService.save(sprintFilter);
	}

	// Picks the narrowing service query when a filter string is given and the unnarrowed one
	// otherwise, then maps each SprintFilter to SprintFilterData in the order the service returned
	// them.
	private List<SprintFilterData> getAllSprintFilters(Project project, User connectedUser, String filterStr) {
		List<SprintFilter> filters = new ArrayList<>();

		if (!QacoverageUtils.isNullOrEmpty(filterStr)) {
			filters = sprintFilterService.getAllByProjectAndUserAndFilter(project, connectedUser, filterStr);
		} else {
			filters = sprintFilterService.getAllByProjectAndUser(project, connectedUser);
		}

		List<SprintFilterData> returnedList = new ArrayList<>();
		filters.forEach(filter -> returnedList.add(buildSprintFilterData(filter)));
		return returnedList;
	}

	// Exposes the filter id as a string together with name, public flag, user entries and
	// topic-type entries.
	private SprintFilterData buildSprintFilterData(SprintFilter filter) {
		return new SprintFilterData(filter.getId().toString(), filter.getName(), filter.isPublic(),
				buildFilterUsersData(filter), buildFilterTopicTypesData(filter));
	}

	// Reads the host and folder parameters once per call, before the loop. Given host "h" and
	// folder "f", a user with avatar file "a.png" gets "h/f/universal-avatars/USER/a.png". A user
	// without an avatar gets "h/f/attachments/<accountId>/user/<userId>/<photoId>" with the
	// photo's extension appended directly.
	private List<SprintFilterUserData> buildFilterUsersData(SprintFilter filter) {
		List<SprintFilterUserData> returnedData = new ArrayList<>();

		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", this.defaultAccountName)
				.getValue();
		String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName)
				.getValue();
		String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";

		// The branch without an avatar reads getPhoto() on the user, so such users need a photo
		// for the URL to be built.
		filter.getSprintFilterUsers()
				.forEach(user -> returnedData.add(new SprintFilterUserData(user.getId().toString(),
						user.getUser().getId().toString(), user.getUser().getFullName(),
						user.getUser().getAvatar() != null ? (workingDirUser + user.getUser().getAvatar().getFileName())
								: (host + "/" + baseFolder + "/attachments/"
										+ user.getUser().getAccount().getId().toString() + "/user/"
										+ user.getUser().getId().toString() + "/" + user.getUser().getPhoto().getId()
										+ user.getUser().getPhoto().getExtension()))));

		return returnedData;
	}

	// Builds topic-type entries with their entry id, topic-type id and name. The avatar URL is
	// "<host>/<folder>/universal-avatars/TOPIC_TYPE/<fileName>", or an empty string when the topic
	// type has no avatar.
	private List<SprintFilterTopicTypeData> buildFilterTopicTypesData(SprintFilter filter) {
		List<SprintFilterTopicTypeData> returnedData = new ArrayList<>();

		String host = systemParameterService.getByNameAndAccountName("ftp_host_url", this.defaultAccountName)
				.getValue();
		String workingDir = host + "/"
				+ systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue()
				+ "/universal-avatars/TOPIC_TYPE/";

		filter.getSprintFilterTopicTypes()
				.forEach(topicType -> returnedData
						.add(new SprintFilterTopicTypeData(topicType.getId().toString(),
								topicType.getTopicType().getId().toString(), topicType.getTopicType().getName(),
								topicType.getTopicType().getAvatar() != null
										? (workingDir + topicType.getTopicType().getAvatar().getFileName())
										: "")));

		return returnedData;
	}
}
