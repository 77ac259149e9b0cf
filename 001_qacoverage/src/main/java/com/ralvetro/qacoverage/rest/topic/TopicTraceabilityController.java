/*
 * Serves REST endpoints under /topic-traceability that list, count, create, retype and remove
 * links between topics. Each endpoint loads the caller, then the topic or link by UUID. On
 * ON_PREMISE licenses it turns the stored category name back into its plain enum name, and it
 * returns the authorization check's response whenever that is non-null. Write endpoints hand over
 * to private helpers that save the link change through TopicTraceabilityService and record a
 * TopicFieldHistory entry on each end of the link. Read endpoints limit results to the categories
 * returned by getProjectTopicCategories and render each link with buildLinkedTopicsDataList, which
 * uses TopicController to build the items.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicLinkTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategory;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTraceabilityValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.integration.jira.dto.JiraControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.LinkTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.LinkedTopicData;
import com.ralvetro.qacoverage.rest.topic.dto.LinkedTopicDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.link.type.TopicLinkTypeController;
import com.ralvetro.qacoverage.rest.topic.link.type.dto.TopicLinkTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.TopicTraceabilityService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.link.type.TopicLinkTypeService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * Stateless controller open to cross-origin calls from any origin; all state lives in the injected
 * services.
 */
@RestController
@RequestMapping("/topic-traceability")
@CrossOrigin("*")
@Api("/topic-traceability")
public class TopicTraceabilityController {

	@Autowired
	private TopicTraceabilityService topicTraceabilityService;

	@Autowired
	private UserService userService;

	@Autowired
	private TopicService topicService;

	@Autowired
	private ProjectService projectService;

	/**
	 * Injected only to reuse buildTopicDataItem, so linked topics render the same way as topics
	 * elsewhere.
	 */
	@Autowired
	private TopicController topicController;
	
	/**
	 * Used only for getAvatarPath when building the icon path of a link type.
	 */
	@Autowired 
	private TopicLinkTypeController topicLinkTypeController;

	@Autowired
	private TopicLinkTypeService topicLinkTypeService;

	@Autowired
	private TopicListViewService topicListViewService;
	
	/**
	 * The license type decides how category names are stored. With SAAS they are plain enum names;
	 * otherwise they are encoded with the original machine id, so names must be encoded or decoded
	 * before comparing.
	 */
	@Autowired
	private ApplicationLicenseConfiguration licenseConfig;
	
	@Autowired 
	private TopicTypeService topicTypeService;

	/**
	 * Records a history entry on both ends of every link that is added, updated or deleted.
	 */
	@Autowired
	private TopicFieldHistoyService topicFieldHistoryService;

	/**
	 * Get all linked topics
	 * 
	 * @param page
	 * @param limit
	 * @param id
	 * @return
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	@ApiOperation(value = "Get linked topics by topic id")
	@GetMapping(value = "/topic/{id}", produces = "application/json")
	public ResponseEntity getLinkedTopicsForSelectedTopic(int page, int limit, @PathVariable String id) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// page and limit have no annotation, so Spring binds them from query parameters of the
		// same names. The caller is resolved from the current username before any lookup.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			// A malformed id makes UUID.fromString throw IllegalArgumentException, which is
			// answered below as 400 INVALID_DATA.
			var topic = topicService.get(UUID.fromString(id));
			if (topic == null) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}

			// Permission strings are built from the plain category name. On ON_PREMISE each enum
			// name is encoded with the machine id and compared with the stored name, and a match
			// replaces it. For example, a stored value equal to the encoding of "X" becomes "X". A
			// stored name that matches no enum stays unchanged.
			var topicCategoryName=topic.getTopicCategory().getName();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for(TopicCategories category : TopicCategories.values()) {
					if(topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
						topicCategoryName=category.name();
					}
				}
			}
			// Reading needs either the MANAGE_ or the VIEW_ privilege on the topic's category. A
			// non-null result is already a complete error response and is returned unchanged.
			var userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
			if(userAccountValidity != null) {
				return userAccountValidity;
			}
			// The API counts pages from 1 and the service counts from 0, so page=1 requests
			// service page 0.
			int selectedPage = page -1;
			// The category filter is computed again for the count below. Both calls must use the
			// same list so that the total matches the rows that can be paged.
			var linkedTopics = topicTraceabilityService.getTopicsLinkedToTopicAndTopicCategoryInPerPage(selectedPage, limit, topic, getProjectTopicCategories(topic.getProject(), connectedUser));
			// The body pairs the total over all pages with the items of the requested page only.
			return new ResponseEntity<>(new LinkedTopicDataList(
					topicTraceabilityService.countAllLinkedToTopicAndTopicCategoryIn(topic, getProjectTopicCategories(topic.getProject(), connectedUser)), 
					buildLinkedTopicsDataList(linkedTopics, connectedUser, topic, topicCategoryName)), HttpStatus.OK);

		} catch (IllegalArgumentException exception) { // invalid topic id format
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		} catch (MisconfigurationException e) {
			// MisconfigurationException can come from buildLinkedTopicsDataList and carries its
			// own message body and HTTP status.
			e.printStackTrace();
			return new ResponseEntity<>(e.getErrorMessage(), e.getStatus());
		}
	}

	/**
	 * Count all
	 * @param accountName
	 * @param topicId
	 * @return
	 */
	@ApiOperation(value = "Get linked topics count by topicId and account")
	@GetMapping(value = "/account/{accountName}/topic/{topicId}/count", produces = "application/json")
	public ResponseEntity getAllJiraLinksCount(@PathVariable String accountName, @PathVariable String topicId) {
		// Runs the same lookup, category decoding and MANAGE_/VIEW_ check as the list endpoint.
		// The accountName path variable is not read.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		try {
			// Unlike the list endpoint, every exception here, including a malformed UUID, ends in
			// the catch-all below.
			var topic = topicService.get(UUID.fromString(topicId));
			if(topic == null) {
				return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}

			var topicCategoryName=topic.getTopicCategory().getName();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for(TopicCategories category : TopicCategories.values()) {
					if(topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
						topicCategoryName=category.name();
					}
				}
			}
			var userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
			if(userAccountValidity != null) {
				return userAccountValidity;
			}
			// Uses the same category filter as the paged listing, so the total agrees with what
			// the list endpoint returns.
			int total = topicTraceabilityService.countAllLinkedToTopicAndTopicCategoryIn(topic, getProjectTopicCategories(topic.getProject(), connectedUser));
			var res = new HashMap<String, Integer>();
			// The body is a one-entry JSON object, for example {"total": 3}.
			res.put("total", total);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (Exception exception) {
			return new ResponseEntity<>(new MessageResponseData(JiraControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
	}

	/**
	 * link topic to topic 
	 * @param id
	 * @param linkTopicData
	 * @return
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	@ApiOperation(value = "Link topic to topic")
	@PostMapping(value = "/topic/{id}/link", produces = "application/json")
	public ResponseEntity linkTopic(@PathVariable String id, @RequestBody LinkTopicData linkTopicData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The request body names the target topics, the link type and the category the link type
		// must allow. The body is validated before anything is loaded.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		// All three inputs are required. An empty target list, an empty link type id or an empty
		// category is rejected before any lookup.
		if (linkTopicData.getTopicsIds() == null || linkTopicData.getTopicsIds().isEmpty()
				|| QacoverageUtils.isNullOrEmpty(linkTopicData.getTopicLinkTypeId()) || QacoverageUtils.isNullOrEmpty(linkTopicData.getTopicCategory())) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}

		try {
			var topic = topicService.get(UUID.fromString(id));
			if (topic == null) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}

			var topicCategoryName=topic.getTopicCategory().getName();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for(TopicCategories category : TopicCategories.values()) {
					if(topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
						topicCategoryName=category.name();
					}
				}
			}

			// Creating links needs MANAGE_ on the source topic's category; VIEW_ alone is not
			// enough here.
			var userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName));
			if(userAccountValidity != null) {
				return userAccountValidity;
			}

			// A malformed link type id throws IllegalArgumentException and is answered as 400
			// INVALID_DATA.
			var topicLinkType = topicLinkTypeService.get(UUID.fromString(linkTopicData.getTopicLinkTypeId()));
			if (topicLinkType == null) {
				return new ResponseEntity<>(new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}
			// Only link types of kind QACOVERAGE_LINK (case-insensitive) can join two topics
			// through this endpoint.
			if (!topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name())) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_LINK_TYPE.name()), HttpStatus.BAD_REQUEST);
			}
			
			// Link types store their category names in the same form as topics do. Any license
			// other than SAAS therefore encodes the requested category with the machine id before
			// the comparison below.
			var linkCategory = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? linkTopicData.getTopicCategory() : LicenseValuesCryptor.sha1Encode(linkTopicData.getTopicCategory(), licenseConfig.getOriginalMachineId());
			// The chosen link type must list the requested category among its TopicCategory names.
			// Otherwise the request fails with 400.
			if (topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name()) && !topicLinkType.getTopicCategories().stream().map(TopicCategory::getName).collect(Collectors.toList()).contains(linkCategory)) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_LINK_TYPE_DOES_NOT_CONTAIN_TOPIC_CATEGORY.name()), HttpStatus.BAD_REQUEST);
			}

			// Every target is checked before any link is saved, so one bad target rejects the
			// whole request with nothing written. For example, with ids [a, b] where b does not
			// exist, the response is 400 and a stays unlinked.
			for (String targetTopicId : linkTopicData.getTopicsIds()) {
				var targetTopic = topicService.get(UUID.fromString(targetTopicId));
				if (targetTopic == null) {
					return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPICS_LINKED.name()), HttpStatus.BAD_REQUEST);
				}

				var targetCategoryName = targetTopic.getTopicCategory().getName();
				if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
					for(TopicCategories category : TopicCategories.values()) {
						if(targetCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
							targetCategoryName=category.name();
						}
					}
				}
				// Each target is authorized against its own project and account. MANAGE_ or VIEW_
				// on the target's decoded category is enough.
				var targetAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, targetTopic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(targetTopic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + targetCategoryName, "VIEW_" + targetCategoryName));
				if(targetAccountValidity != null) {
					return targetAccountValidity;
				}

				// A pair already returned by getExistingLinkedTopic stops the request with 401
				// TOPICS_ALREADY_LINKED. The check looks only at stored links, not at other ids in
				// the same request.
				if(!topicTraceabilityService.getExistingLinkedTopic(topic.getId(),UUID.fromString(targetTopicId)).isEmpty())
				{
					return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPICS_ALREADY_LINKED.name()), HttpStatus.UNAUTHORIZED);
				}
			}

			// Links are saved only after every check has passed. The response lists the new links
			// from the source topic's side with status 201.
			var linkedTopics = linkTopic(connectedUser, topic, topicLinkType, linkTopicData.getTopicsIds());
			return new ResponseEntity<>(buildLinkedTopicsDataList(linkedTopics, connectedUser, topic, topicCategoryName), HttpStatus.CREATED);

		} catch (IllegalArgumentException exception) { // invalid topic id or topic link type id
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		} catch (MisconfigurationException e) {
			e.printStackTrace();
			return new ResponseEntity<>(e.getErrorMessage(), e.getStatus());
		}
	}


	/**
	 * update the link type
	 * @param id
	 * @param linkTopicData
	 * @return
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	@ApiOperation(value = "update the link type between topics")
	@PatchMapping(value = "/{id}/link-type", produces = "application/json")
	public ResponseEntity updateLinkTopic(@PathVariable String id, @RequestBody LinkTopicData linkTopicData) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Here id is the id of an existing TopicTopicLink, not of a topic. Only the link type is
		// replaced.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
		// Only the link type id is checked up front. The category comes from the body and is used
		// below.
		if(QacoverageUtils.isNullOrEmpty(linkTopicData.getTopicLinkTypeId())) {
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}

		try {
			// A malformed link id throws IllegalArgumentException, which is answered as 400
			// INVALID_DATA.
			var topicTopicLink = topicTraceabilityService.getById(UUID.fromString(id));
			if(topicTopicLink == null) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.LINKED_TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}

			// The linker topic's category, decoded on ON_PREMISE, drives both checks that follow.
			var topicCategoryName=topicTopicLink.getTopicLinker().getTopicCategory().getName();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for(TopicCategories category : TopicCategories.values()) {
					if(topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
						topicCategoryName=category.name();
					}
				}
			}
			// The link is authorised against the linker topic's account and project, with MANAGE
			// on the linker's decoded category.
			var userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicTopicLink.getTopicLinker().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topicTopicLink.getTopicLinker().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName));
			if(userAccountValidity != null) {
				return userAccountValidity;
			}

			// Users who are not super administrators also need MANAGE_ in the project of the
			// linked topic, which may differ from the linker's project. The permission name reuses
			// the linker's decoded category.
			if(!connectedUser.isSuperAdministrator()) {
				if(!QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser, projectService.getAssignedUserByProjectAndUser(topicTopicLink.getTopicLinked().getProject().getId(), connectedUser.getId()).getUserProjectRole(), Arrays.asList("MANAGE_" + topicCategoryName))) {
					return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);
				}
			}
			// A malformed link type id also lands in the IllegalArgumentException handler.
			var topicLinkType = topicLinkTypeService.get(UUID.fromString(linkTopicData.getTopicLinkTypeId()));
			if (topicLinkType == null) {
				return new ResponseEntity<>(new MessageResponseData(TopicLinkTypeControllerResponseMessages.TOPIC_LINK_TYPE_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}
			// The new type must be a QACOVERAGE_LINK, the same rule used when links are created.
			if (!topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name())) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_LINK_TYPE.name()), HttpStatus.BAD_REQUEST);
			}
			
			// Encoded the same way as on creation: the name is plain for SAAS and machine-id
			// encoded for any other license.
			var linkCategory = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? linkTopicData.getTopicCategory() : LicenseValuesCryptor.sha1Encode(linkTopicData.getTopicCategory(), licenseConfig.getOriginalMachineId());
			if (topicLinkType.getLinkType().equalsIgnoreCase(TopicLinkTypes.QACOVERAGE_LINK.name()) && !topicLinkType.getTopicCategories().stream().map(TopicCategory::getName).collect(Collectors.toList()).contains(linkCategory)) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_LINK_TYPE_DOES_NOT_CONTAIN_TOPIC_CATEGORY.name()), HttpStatus.BAD_REQUEST);
			}

			// Replaces the type and writes history. Success falls through to the 200 response
			// after the try block.
			updateLinkTopic(connectedUser, topicTopicLink, topicLinkType);
		} catch (IllegalArgumentException exception) { // invalid topic link id or topic link type id
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_LINK_UPDATED_SUCESSFULLY.name()), HttpStatus.OK);
	}
	/**
	 * unlink topic
	 * @param id
	 * @return
	 * @throws InvalidKeyException 
	 * @throws UnsupportedEncodingException 
	 * @throws NoSuchAlgorithmException 
	 */
	@ApiOperation(value = "Unlink topic from topic")
	@DeleteMapping(value = "/{id}/unlink", produces = "application/json")
	public ResponseEntity unlinkTopic(@PathVariable String id) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Here id is the TopicTopicLink id. Removing a link needs MANAGE_ rights on both of its
		// ends.
		User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

		try {
			// A malformed link id is answered as 400 INVALID_DATA by the handler below.
			var topicTopicLink = topicTraceabilityService.getById(UUID.fromString(id));
			if(topicTopicLink == null) {
				return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.LINKED_TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
			}

			var topicCategoryName=topicTopicLink.getTopicLinker().getTopicCategory().getName();
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for(TopicCategories category : TopicCategories.values()) {
					if(topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
						topicCategoryName=category.name();
					}
				}
			}

			// The linker end is checked with the decoded category, against the linker's account
			// and project.
			var userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicTopicLink.getTopicLinker().getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topicTopicLink.getTopicLinker().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName));
			if(userAccountValidity != null) {
				return userAccountValidity;
			}

			if(!connectedUser.isSuperAdministrator()) {
				// For users who are not super administrators, the linked end is checked in its own
				// project, with MANAGE_ built from the linked topic's category name as stored.
				if(!QacoverageUtils.checkUserProjectAccessAuthorization(connectedUser, projectService.getAssignedUserByProjectAndUser(topicTopicLink.getTopicLinked().getProject().getId(), connectedUser.getId()).getUserProjectRole(), Arrays.asList("MANAGE_" + topicTopicLink.getTopicLinked().getTopicCategory().getName()))) {
					return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.ACCESS_DENIED.name()), HttpStatus.FORBIDDEN);
				}
			}
			// Deletes every stored link for this linker/linked pair, not only the one named by id.
			unlinkTopic(connectedUser, topicTopicLink);
		} catch (IllegalArgumentException exception) { // invalid topic link id
			return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
		}
		return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_UNLINKED_SUCESSFULLY.name()), HttpStatus.OK);

	}

	/* Private methods */
	/**
	 * delete link between topics
	 *
	 * @param user
	 * @param topicTopicLink
	 */
	private void unlinkTopic(User user, TopicTopicLink topicTopicLink) {
		// Across the three history helpers, TopicFieldHistoryTraceabilityValue takes the removed
		// type, the new type and the topic at the other end. Deletion fills only the removed type
		// and the other topic.
		var histoAction =TopicFieldHistoryActions.TOPIC_LINK_DELETE.name();

		// Every link stored for the same linker/linked pair is deleted. Each pass writes two
		// history entries, so two stored links for one pair produce four entries. The history
		// values come from the requested link, not from each item.
		for(TopicTopicLink topicTopicLinkItem: topicTraceabilityService.getExistingLinkedTopic(topicTopicLink.getTopicLinker().getId(),topicTopicLink.getTopicLinked().getId())) {

			var traceabilityHisto = new TopicFieldHistoryTraceabilityValue(topicTopicLink.getTopicLinkType().getId(), null, topicTopicLink.getTopicLinked().getId());
			var traceabilityHisto2 = new TopicFieldHistoryTraceabilityValue(topicTopicLink.getTopicLinkType().getId(), null, topicTopicLink.getTopicLinker().getId());
			// Each topic's history points at the other end: the linker records the linked id and
			// the linked records the linker id.
			topicFieldHistoryService.save(new TopicFieldHistory(topicTopicLink.getTopicLinker(), user, histoAction, List.of(traceabilityHisto)));
			topicFieldHistoryService.save(new TopicFieldHistory(topicTopicLink.getTopicLinked(), user, histoAction, List.of(traceabilityHisto2)));

			// History is saved before the link is removed.
			topicTraceabilityService.unlink(topicTopicLinkItem);
		}

	}

	/**
	 * Get linked topics details
	 * @param linkedTopics
	 * @param connectedUser
	 * @param requestedTopic
	 * @param topicCategoryName 
	 * @return
	 * @throws UnsupportedEncodingException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws MisconfigurationException 
	 */
	private List<LinkedTopicData> buildLinkedTopicsDataList(List<TopicTopicLink> linkedTopics, User connectedUser, Topic requestedTopic, String topicCategoryName) throws MisconfigurationException, InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// Builds one LinkedTopicData per link, in the order of linkedTopics. An empty input gives
		// an empty list.
		List<LinkedTopicData> topics = new ArrayList<>();
		for(TopicTopicLink topicTopicLink : linkedTopics) {
			var avatar=topicTopicLink.getTopicLinkType().getAvatar();
			var iconPath = topicLinkTypeController.getAvatarPath(avatar, topicTopicLink.getTopicLinkType());
			String mediaId = null;
			String avatarKey = null;
			
			// Uses the avatar key when the link type has an avatar and the icon's media id
			// otherwise. Exactly one of the two is non-null.
			if(avatar!=null) 
				avatarKey = topicTopicLink.getTopicLinkType().getAvatar().getKey();
			else mediaId =topicTopicLink.getTopicLinkType().getIcon().getId().toString(); 
			
			List<TopicField> topicFields = new ArrayList<>();
			// The "other" end of the link is shown: the linked topic when the requested topic is the
			// linker, otherwise the linker.
			var topic = topicTopicLink.getTopicLinker().isEqualTo(requestedTopic) ? topicTopicLink.getTopicLinked() : topicTopicLink.getTopicLinker();
			// Picks the first screen in the topic's project menu whose topic type equals this
			// topic's type. If none matches, topicFields stays empty.
			var topicTypeScreenSelected = topic
					.getProject()
					.getProjectMenuSchema()
					.getProjectMenuTopicCategoryScreens().stream().filter(s -> s.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen).findFirst().orElse(null);
			if(topicTypeScreenSelected != null) {
				// Collects the ids of the field types that are mandatory for the topic type's
				// category. The next line filters the screen's fields against them.
				List<UUID> mandatoryFieldTypes = topicTypeService.getMandatoryTopicFieldTypesByCategory(topic.getTopicType().getTopicTypeCategory()).stream().map(AbstractEntity::getId).collect(Collectors.toList());
				// Keeps a visible field only if its type is mandatory or it is a
				// PROJECT_USER_LIST_SINGLE_CHOICE field. All other fields are left out of the
				// item.
				topicFields=topicTypeScreenSelected.getVisibleTopicFields().stream().filter(field -> QacoverageUtils.checkItemInList(field.getFieldType().getId(), mandatoryFieldTypes) || field.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PROJECT_USER_LIST_SINGLE_CHOICE.name())).collect(Collectors.toList());
			}
			// An empty column list is passed to buildTopicDataItem.
			List<TopicListViewColumn> topicCols = new ArrayList<>();
			// A topic with no private users is public. It counts as private for the caller only
			// when it has private users and isPrivateFor returns true, so the two flags are never
			// both true.
			boolean isPrivateForConnectedUser = !topic.getTopicPrivateUsers().isEmpty() && topic.isPrivateFor(connectedUser);
			boolean isPublic = topic.getTopicPrivateUsers().isEmpty();
			// The title follows the direction of the link. It is the forward title when the
			// requested topic is the linker and the reverse title otherwise, in the language of
			// the caller's account.
			topics.add(new LinkedTopicData(
					topicTopicLink.getId().toString(),
					topicController.buildTopicDataItem(topic, connectedUser, true, true, topicFields, topicCols, true),
					iconPath, avatarKey, mediaId, topicTopicLink.getTopicLinkType().getColor(),
					topicTopicLink.getTopicLinker().isEqualTo(requestedTopic) ? 
							topicTopicLink.getTopicLinkType().getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getTitle()
					:  topicTopicLink.getTopicLinkType().getTopicLinkTypeTitle(connectedUser.getAccount().getLanguage().getCode()).getReverseTitle(),
					isPrivateForConnectedUser, isPublic
					)
			);
		}
		return topics;
	}

	/**
	 * Link topic to a list of topics
	 *
	 * @param connectedUser
	 * @param topic
	 * @param topicLinkType
	 * @param topicsIds
	 * @return
	 */
	private List<TopicTopicLink> linkTopic(User connectedUser, Topic topic, TopicLinkType topicLinkType, List<String> topicsIds) {
		// Saves one link per target id in request order and returns them in that order. The
		// targets are loaded again here rather than reused from the checks.
		List<TopicTopicLink> linkedTopics = new ArrayList<>();
		var histoAction =TopicFieldHistoryActions.TOPIC_LINK_ADD.name();

		for (String targetTopicId : topicsIds) {
			// The requested topic is always the linker and each target is the linked topic.
			linkedTopics.add(topicTraceabilityService.linkTopic(topic, topicService.get(UUID.fromString(targetTopicId)), topicLinkType));
			// An addition has no previous type, so only the new type and the topic at the other
			// end are filled in.
			var traceabilityHisto = new TopicFieldHistoryTraceabilityValue(null, topicLinkType.getId(), UUID.fromString(targetTopicId));
			var traceabilityHisto2 = new TopicFieldHistoryTraceabilityValue(null, topicLinkType.getId(), topic.getId());
			topicFieldHistoryService.save(new TopicFieldHistory(topic, connectedUser, histoAction, List.of(traceabilityHisto)));
			// The target's history records the source topic's id, which mirrors the entry on the
			// source.
			topicFieldHistoryService.save(new TopicFieldHistory(topicService.get(UUID.fromString(targetTopicId)), connectedUser, histoAction, List.of(traceabilityHisto2)));
		}

		return linkedTopics;
	}
	/**
	 * Update existing link creating history action 
	 * @param user
	 * @param topicTopicLink
	 * @param topicLinkType
	 */
	private void updateLinkTopic(User user, TopicTopicLink topicTopicLink, TopicLinkType topicLinkType) {
		// Both history values must be built before setTopicLinkType runs. After that call
		// getTopicLinkType returns the new type and the old id would be lost.
		var histoAction =TopicFieldHistoryActions.TOPIC_LINK_UPDATE.name();

		var traceabilityHisto = new TopicFieldHistoryTraceabilityValue(topicTopicLink.getTopicLinkType().getId(), topicLinkType.getId(), topicTopicLink.getTopicLinked().getId());
		var traceabilityHisto2 = new TopicFieldHistoryTraceabilityValue(topicTopicLink.getTopicLinkType().getId(), topicLinkType.getId(), topicTopicLink.getTopicLinker().getId());
		// The same entity is changed and saved, so the link keeps its id and both of its ends.
		topicTopicLink.setTopicLinkType(topicLinkType);
		topicTraceabilityService.save(topicTopicLink);
		// One entry per end, each holding the old type, the new type and the opposite topic.
		topicFieldHistoryService.save(new TopicFieldHistory(topicTopicLink.getTopicLinker(), user, histoAction, List.of(traceabilityHisto)));
		topicFieldHistoryService.save(new TopicFieldHistory(topicTopicLink.getTopicLinked(), user, histoAction, List.of(traceabilityHisto2)));

	}

	/**
	 * Returns category names in stored form, which are encoded on ON_PREMISE. Callers pass them
	 * straight to the traceability service as a filter.
	 */
	public List<String> getProjectTopicCategories(Project project, User connectedUser) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException
	{
		var connectedProjectUser=projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId());
		List<String> topicCategories =new ArrayList<>();

		// Super administrators, callers with no project assignment and project owners get every
		// category in the project menu without any privilege filter.
		if(connectedUser.isSuperAdministrator() || connectedProjectUser == null || connectedProjectUser.isOwner())
		{
			topicCategories=project
					.getProjectMenuSchema()
					.getProjectMenuTopicCategories()
					.stream()
					.map((item) -> item.getTopicCategory().getName())
					.collect(Collectors.toList());
		}
		else
		{
			// Privileges are named after plain category names while the list must hold stored
			// names. So each stored name is decoded for the check, and the stored form is what
			// gets added.
			if(licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
				for(ProjectMenuTopicCategory projectMenuTopicCategory : project.getProjectMenuSchema().getProjectMenuTopicCategories()) {
					// If no enum matches, topicCat stays empty and the privileges checked become
					// the bare strings "VIEW_" and "MANAGE_".
					var topicCat = "";
					for(TopicCategories category : TopicCategories.values()) {
						if(projectMenuTopicCategory.getTopicCategory().getName().equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
							topicCat = category.name();
						}
					}
					// Either VIEW_ or MANAGE_ on the category makes it visible.
					if(QacoverageUtils.checkItemInList("VIEW_" + topicCat, connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr())
							|| QacoverageUtils.checkItemInList("MANAGE_" + topicCat, connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr())) {
						topicCategories.add(projectMenuTopicCategory.getTopicCategory().getName());
					}
				}

			}else {
				// With plain stored names, the privilege strings are built directly from each
				// name, with no decoding.
				topicCategories=project
						.getProjectMenuSchema()
						.getProjectMenuTopicCategories()
						.stream()
						.map((item) -> item.getTopicCategory().getName())
						.filter((cat) -> (QacoverageUtils.checkItemInList("VIEW_" + cat , connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr())) || QacoverageUtils.checkItemInList("MANAGE_" + cat , connectedProjectUser.getUserProjectRole().getProjectPrivilegesStr()))
						.collect(Collectors.toList());
			}
		}
		// The result is empty for an assigned user with neither privilege on any category, or for
		// a project menu with no categories.
		return topicCategories;
	}
}
