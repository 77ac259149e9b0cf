/*
 * Backs a REST resource that places existing topic fields into the row containers of topic
 * screens, removes them, moves them and switches their visibility. Every endpoint first resolves
 * its path id to an entity, answering 400 for a malformed UUID and 404 when nothing is found. It
 * then lets QacoverageUtils.checkUserAccountValidity veto access to another account's screen
 * before anything changes. Placements in a container carry an order: adding appends after the last
 * one, deleting shifts the later ones down, and moving shifts the ones in between, each entity
 * saved through TopicScreenService. Deleting is refused while a project menu uses the screen, and
 * hiding is refused while a gadget or list view uses the field.
 */
package com.ralvetro.qacoverage.rest.topic.screen;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldValueData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.MoveTopicScreenFieldData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.PatchTopicScreenFieldData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenFieldData;
import com.ralvetro.qacoverage.rest.topic.type.screen.dto.TopicTypeScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.gadget.GadgetService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.project.menu.schema.ProjectMenuSchemaService;
import com.ralvetro.qacoverage.service.sprint.column.SprintColumnService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped under /topic-screen-row-field; each endpoint also requires one of the authorities listed
 * in its PreAuthorize expression.
 */
@RestController()
@RequestMapping("/topic-screen-row-field")
@CrossOrigin("*")
@Api(value = "/topic-screen-row-field")
public class TopicScreenRowFieldController {

    /**
     * Holds placements and containers and answers the order queries (last order, fields after,
     * before or between a placement) that the reorder helpers rely on.
     */
    @Autowired
    private TopicScreenService topicScreenService;

    @Autowired
    private UserService userService;

    /**
     * Resolves fields and their per-language titles for the response of the add endpoint.
     */
    @Autowired
    private TopicFieldService topicFieldService;

    /**
     * Queried only when hiding a field, to find gadgets that use it with the screen's topic types.
     */
    @Autowired
    private GadgetService gadgetService;

    /**
     * Lists an account's projects so their menu schemas can show whether a screen is in use.
     */
    @Autowired
    private ProjectService projectService;

    /**
     * Finds, renumbers and deletes the sprint column statuses tied to the status values of a
     * deleted status-list field.
     */
    @Autowired
    private SprintColumnService sprintColumnService;

    /**
     * Finds list view columns that show a field, which block hiding it.
     */
    @Autowired
    private TopicListViewService topicListViewService;

    /**
     * Supplies the license type and machine id that decide how topic category names are compared
     * in checkScreenField.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;
    
    /**
     * Reloads sprint settings by id while a status-list field is deleted.
     */
    @Autowired
    private ProjectMenuSchemaService menuService;


	/**
	 * Appends an existing topic field to a container and answers 201 with the new placement's id,
	 * the field's title in the account language, its type, required flag, order, visibility and
	 * sorted list options. Checks run in a fixed order: container lookup, account access, presence
	 * of fieldId, field lookup, then the rules in checkScreenField. The first failure is returned
	 * and nothing is saved.
	 */
	@ApiOperation(value = "Add new  field to topic screen row container")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PostMapping(value = "/container/{containerId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity addTopicFieldToScreenRowContainer(@PathVariable String containerId, @RequestBody TopicScreenFieldData screenFieldData)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The user is resolved from the connected username before any lookup; every endpoint here
        // starts the same way.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicScreenRowContainer topicScreenRowContainer;
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed id, which the catch
            // turns into 400 INVALID_DATA; a well-formed id with no row gives 404.
            topicScreenRowContainer = topicScreenService.getTopicScreenRowContainer(UUID.fromString(containerId));
            if (topicScreenRowContainer == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicScreenControllerResponseMessages.TOPIC_SCREEN_ROW_CONTAINER_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // The account is reached through row and screen; a non-null response means access is
        // refused, and it is returned unchanged.
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getAccount());
        if (userAccountValidity != null)
            return userAccountValidity;
        // Checked only after the container checks, so a request with a bad container and no
        // fieldId gets the container error first.
        if (QacoverageUtils.isNullOrEmpty(screenFieldData.getFieldId())) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        TopicField topicField;
        try {
            // A malformed fieldId ends as 400 and an unknown one as 404.
            topicField = topicFieldService.get(UUID.fromString(screenFieldData.getFieldId()));
            if (topicField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // Null means every placement rule passed; any other value is the rejection to send back.
        ResponseEntity checkScreenField = checkScreenField(topicScreenRowContainer, topicField);
        if (checkScreenField != null)
            return checkScreenField;
        // True is passed as the constructor's first flag, and the order is one past the
        // container's current last order.
        TopicScreenRowContainerField topicScreenField = saveTopicScreenRowContainerField(topicScreenRowContainer,
                topicField, true);
        // falls back to the first title when none exists in the account language
        return new ResponseEntity<>(new TopicScreenFieldData(topicScreenField.getId().toString(),
                topicScreenField.getTopicField().getId().toString(), topicFieldService.getTitleByFieldIdAndLanguage(
                topicScreenField.getTopicField().getId(), connectedUser.getAccount().getLanguage()) != null
                ? topicFieldService.getTitleByFieldIdAndLanguage(
                topicScreenField.getTopicField().getId(), connectedUser.getAccount().getLanguage()).getTitle()
                : topicFieldService.getTitlesByFieldId(topicScreenField.getTopicField().getId()).get(0).getTitle(),
                topicScreenField.getTopicField().getFieldType().getName(), topicScreenField.getTopicField().isRequired(),
                topicScreenField.getOrder(), topicScreenField.isVisible(),
                getFieldListOptions(topicScreenField.getTopicField())), HttpStatus.CREATED);
    }

    /**
     * Check screen field
     *
     * @param topicScreenRowContainer
     * @param topicField
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    private ResponseEntity checkScreenField(TopicScreenRowContainer topicScreenRowContainer, TopicField topicField)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // Rules are checked in this order and the first broken one is answered. Accounts are
        // compared by name, ignoring case, so a field of another account cannot be placed on this
        // screen.
        if (!topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getAccount().getName()
                .equalsIgnoreCase(topicField.getAccount().getName())) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicScreenControllerResponseMessages.SCREEN_FIELD_ACCOUNT_MISMATCH.name()),
                    HttpStatus.BAD_REQUEST);
        }
        // For types flagged unique per screen, any field of the same type already anywhere on the
        // screen blocks the add, not only this exact field.
        if (topicField.getFieldType().isUniquePerScreen()) {
            if (topicScreenService.getTopicFieldByTopicFieldTypeAndScreenId(topicField.getFieldType(),
                    topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getId()) != null)
                return new ResponseEntity<>(new MessageResponseData(
                        TopicFieldControllerResponseMessages.UNIQUE_FIELD_ALREADY_ADDED.name()), HttpStatus.BAD_REQUEST);
        }
        // The same field may sit only once per screen, whatever row or container already holds it.
        if (topicScreenService.getTopicScreenFieldByFieldIdAndScreenId(topicField.getId(),
                topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getId()) != null) {
            return new ResponseEntity<>(new MessageResponseData(
                    TopicScreenControllerResponseMessages.FIELD_ALREADY_ADDED.name()), HttpStatus.BAD_REQUEST);
        }
        if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.PRIVATE_TOPIC.name())) {
			// Under SAAS licensing the plain backlog enum name is compared; otherwise the
			// comparison uses the value LicenseValuesCryptor.sha1Encode derives from that name and
			// the machine id.
			String bckCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? TopicCategories.BACKLOG.name()
					: LicenseValuesCryptor.sha1Encode(TopicCategories.BACKLOG.name(),
							licenseConfig.getOriginalMachineId());
            // A private-topic field needs every topic type using this screen to be in the backlog
            // category; a single type screen outside it rejects the field. A screen with no topic
            // type screens passes this check and the next one.
            if (topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getTopicTypeScreens().stream()
                    .filter(typeScreen -> !typeScreen.getTopicType().getTopicCategory().getName()
                            .equalsIgnoreCase(bckCat))
                    .count() > 0)
                return new ResponseEntity<>(new MessageResponseData(
                        TopicTypeScreenControllerResponseMessages.PRIVATE_TOPIC_CAN_ONLY_BE_ADDED_TO_SCREEN_USED_BY_BACKLOG.name()),
                        HttpStatus.UNAUTHORIZED);
            // Separately, any topic type whose type category name contains SUB_ rejects the field,
            // even when that type is a backlog type.
            if (topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getTopicTypeScreens().stream()
                    .filter(typeScreen -> typeScreen.getTopicType().getTopicTypeCategory().getName().contains("SUB_"))
                    .count() > 0)
                return new ResponseEntity<>(new MessageResponseData(
                        TopicTypeScreenControllerResponseMessages.PRIVATE_TOPIC_CANNOT_BE_ADDED_TO_SCREEN_USED_BY_SUB_CATEGORY
                                .name()),
                        HttpStatus.UNAUTHORIZED);
        }
        // The sprint list rule is the reverse of the private-topic one: a single test-run type on
        // the screen blocks it, and so does any SUB_ type category.
        if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.SPRINT_LIST.name())) {
			// Same SAAS versus encoded comparison as for the backlog category, here applied to the
			// test-run category.
			String trCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? TopicCategories.TEST_RUN.name()
					: LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(),
							licenseConfig.getOriginalMachineId());
            if (topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getTopicTypeScreens().stream()
                    .filter(typeScreen -> typeScreen.getTopicType().getTopicCategory().getName()
                            .equalsIgnoreCase(trCat))
                    .count() > 0)
                return new ResponseEntity<>(new MessageResponseData(
                        TopicTypeScreenControllerResponseMessages.SPRINT_LIST_CANNOT_BE_ADDED_TO_SCREEN_USED_BY_TEST_RUN
                                .name()),
                        HttpStatus.UNAUTHORIZED);
            if (topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getTopicTypeScreens().stream()
                    .filter(typeScreen -> typeScreen.getTopicType().getTopicTypeCategory().getName().contains("SUB_"))
                    .count() > 0)
                return new ResponseEntity<>(new MessageResponseData(
                        TopicTypeScreenControllerResponseMessages.SPRINT_LIST_CANNOT_BE_ADDED_TO_SCREEN_USED_BY_SUB_CATEGORY
                                .name()),
                        HttpStatus.UNAUTHORIZED);
        }
        // A folder field is restricted only by SUB_ type categories; the topic category of the
        // types does not matter.
        if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.FOLDER_FIELD.name())) {
            if (topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getTopicTypeScreens().stream()
                    .filter(typeScreen -> typeScreen.getTopicType().getTopicTypeCategory().getName().contains("SUB_"))
                    .count() > 0)
                return new ResponseEntity<>(new MessageResponseData(
                        TopicTypeScreenControllerResponseMessages.FOLDER_FIELD_CANNOT_BE_ADDED_TO_SCREEN_USED_BY_SUB_CATEGORY
                                .name()),
                        HttpStatus.UNAUTHORIZED);
        }
        // A Jenkins connector field is allowed only where every topic type using the screen is a
        // test run; any other category rejects it.
        if (topicField.getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.JENKINS_CONNECTOR_FIELD.name())) {
			String trCat = licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name())
					? TopicCategories.TEST_RUN.name()
					: LicenseValuesCryptor.sha1Encode(TopicCategories.TEST_RUN.name(),
							licenseConfig.getOriginalMachineId());
            if (topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getTopicTypeScreens().stream()
                    .filter(typeScreen -> !typeScreen.getTopicType().getTopicCategory().getName()
                            .equalsIgnoreCase(trCat))
                    .count() > 0)
                return new ResponseEntity<>(new MessageResponseData(
                        TopicTypeScreenControllerResponseMessages.JENKINS_CONNECTOR_FIELD_CAN_ONLY_BE_ADDED_TO_SCREEN_USED_BY_TEST_RUN
                                .name()),
                        HttpStatus.UNAUTHORIZED);
        }
        // Null tells the caller that the field may be placed.
        return null;
    }

    /**
     * Removes a placement from its container and answers 200 TOPIC_SCREEN_FIELD_DELETED. It
     * answers 401 when isUsedField reports that a project menu uses the screen, or when a
     * DataIntegrityViolationException is thrown anywhere in the delete block.
     */
    @ApiOperation(value = "Delete a field from a topic screen row container")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @DeleteMapping("/{screenFieldId}")
    public ResponseEntity deleteTopicScreenField(@PathVariable String screenFieldId) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicScreenRowContainerField topicScreenField;
        try {
            // A malformed id makes UUID.fromString throw IllegalArgumentException, answered as
            // 400.
            topicScreenField = topicScreenService
                    .getTopicScreenRowContainerField(UUID.fromString(screenFieldId));
            if (topicScreenField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                topicScreenField.getTopicScreenRowContainer().getTopicScreenRow().getTopicScreen().getAccount());
        if (userAccountValidity != null)
            return userAccountValidity;
        try {
            // Checked before any reordering, so a refused delete leaves the container's orders as
            // they were.
            if (isUsedField(topicScreenField))
                return new ResponseEntity<>(
                        new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_USED.name()),
                        HttpStatus.UNAUTHORIZED);
            // Each placement the service returns as following this one drops by one, so orders 1,
            // 2, 3 with 2 deleted end as 1, 2.
            reorderTopicScreenFieldsAfterDelete(topicScreenField);
            // For a status-list field, every project menu schema reached through this screen's
            // topic type screens is visited, and each sprint column status bound to one of the
            // field's status values is removed.
            if (topicScreenField.getTopicField().getFieldType().getName().equals(TopicFieldTypes.STATUS_LIST.name())) {
                topicScreenField.getTopicScreenRowContainer().getTopicScreenRow().getTopicScreen().getTopicTypeScreens()
                        .forEach(item -> {
                            item.getProjectMenuTopicCategoryScreens().forEach(menuSc -> {
                                // Setting ids go into a set, so a setting listed more than once in
                                // a schema is processed once per menu screen.
                                Set<UUID> sprintSettings = menuSc.getProjectMenuTopicCategory().getProjectMenuSchema().getProjectMenuSprintSetting().stream().map(AbstractEntity::getId).distinct().collect(Collectors.toSet());
                                for (UUID projectMenuSprintSetting : sprintSettings) {
                                    // Each setting is fetched again through menuService, and every
                                    // one of its columns is paired with every status value of the
                                    // field.
                                    menuService.getSprintSetting(projectMenuSprintSetting).getProjectMenuSprintColumns().stream().forEach(column -> {
                                        topicScreenField.getTopicField().getTopicFieldStatusListValue().forEach(topicFieldStatusListValue -> {
                                            ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus = sprintColumnService.getByProjectMenuSprintColumnAndTopicFieldStatusValue(column, topicFieldStatusListValue.getTopicFieldStatus());
                                            // Pairs with no status, or a status without a column,
                                            // are skipped.
                                            if (projectMenuSprintColumnStatus != null && projectMenuSprintColumnStatus.getProjectMenuSprintColumn() != null) {
                                                // The statuses that follow it in the column are
                                                // renumbered before this one is deleted, which
                                                // closes the gap it leaves.
                                                reorderColumnStatusesAfterDelete(projectMenuSprintColumnStatus);
                                                sprintColumnService.deleteStatus(projectMenuSprintColumnStatus);
                                            }
                                        });
                                    });
                                }
                            });
                        });
            }
            // Runs after the status cleanup; an integrity violation here is reported as the field
            // still being in use rather than as a server error.
            topicScreenService.deleteTopicScreenRowContainerField(topicScreenField);
        } catch (DataIntegrityViolationException e) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_USED.name()),
                    HttpStatus.UNAUTHORIZED);
        }
        return new ResponseEntity<>(
                new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_DELETED.name()),
                HttpStatus.OK);
    }

    /**
     * Moves a placement, possibly into another container, and puts it either first or right after
     * another placement named by after. The body must give both after and screenRowContainerId;
     * after is either the word first, in any case, or a placement id.
     */
    @ApiOperation(value = "Move a Topic Field Screen")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "/move/{screenFieldId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity moveTopicFieldScreen(@PathVariable String screenFieldId,
                                               @RequestBody MoveTopicScreenFieldData moveTopicScreenFieldData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        // The try wraps the whole body, so a malformed screenFieldId, container id or after id all
        // end as 400 INVALID_DATA.
        try {
            TopicScreenRowContainerField topicScreenField = topicScreenService
                    .getTopicScreenRowContainerField(UUID.fromString(screenFieldId));
            if (topicScreenField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    topicScreenField.getTopicScreenRowContainer().getTopicScreenRow().getTopicScreen().getAccount());
            if (userAccountValidity != null)
                return userAccountValidity;
            if (QacoverageUtils.isNullOrEmpty(moveTopicScreenFieldData.getAfter())
                    || QacoverageUtils.isNullOrEmpty(moveTopicScreenFieldData.getScreenRowContainerId())) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // the screen row container
            TopicScreenRowContainer topicScreenRowContainer = topicScreenService
                    .getTopicScreenRowContainer(UUID.fromString(moveTopicScreenFieldData.getScreenRowContainerId()));
            if (topicScreenRowContainer == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicScreenControllerResponseMessages.TOPIC_SCREEN_ROW_CONTAINER_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            // Access is checked on the target container as well, so a field cannot be moved onto
            // another account's screen.
            ResponseEntity containerAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    topicScreenRowContainer.getTopicScreenRow().getTopicScreen().getAccount());
            if (containerAccountValidity != null)
                return containerAccountValidity;
            //Editing the container if it's different
            if (!topicScreenRowContainer.isEqualTo(topicScreenField.getTopicScreenRowContainer())) {
                reorderTopicScreenFieldsAfterDelete(topicScreenField);
                topicScreenField.setTopicScreenRowContainer(topicScreenRowContainer);
                topicScreenField.setOrder(topicScreenService.getLastFieldOrderByScreenRowContainer(topicScreenRowContainer) + 1);
                topicScreenService.saveTopicScreenRowContainerField(topicScreenField);
            }
            // The word first is matched ignoring case, so FIRST works too; any other value must
            // parse as a UUID.
            if (moveTopicScreenFieldData.getAfter().equalsIgnoreCase("first")) {
                reorderTopicScreenFieldsAfterMoveToFirst(topicScreenField);
            } else {
                TopicScreenRowContainerField afterTopicScreenField = topicScreenService
                        .getTopicScreenRowContainerField(
                                UUID.fromString(moveTopicScreenFieldData.getAfter()));
                if (afterTopicScreenField == null) {
                    return new ResponseEntity<>(
                            new MessageResponseData(
                                    TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }
                // The anchor placement is checked for account access too.
                ResponseEntity afterFieldAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                        afterTopicScreenField.getTopicScreenRowContainer().getTopicScreenRow().getTopicScreen()
                                .getAccount());
                if (afterFieldAccountValidity != null)
                    return afterFieldAccountValidity;
                // The current orders decide the direction: a field above its anchor moves down,
                // and otherwise it moves up.
                if (topicScreenField.getOrder() < afterTopicScreenField.getOrder()) {
                    reorderTopicScreenFieldsDownMove(topicScreenField, afterTopicScreenField);
                } else {
                    reorderTopicScreenFieldsUpMove(topicScreenField, afterTopicScreenField);
                }
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(
                new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_MOVED.name()),
                HttpStatus.OK);
    }

    /**
     * Sets a placement's visibility from isVisible and answers 200 TOPIC_SCREEN_FIELD_UPDATED.
     * Showing needs only an existing placement, account access and a type that is not mandatory;
     * hiding also requires that no gadget or list view uses the field.
     */
    @ApiOperation(value = "Activate/Deactivate a Topic Field Screen")
    @PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
    @PatchMapping(value = "/{screenFieldId}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity activateTopicFieldScreen(@PathVariable String screenFieldId,
                                                   @RequestBody PatchTopicScreenFieldData patchTopicScreenFieldData) {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TopicScreenRowContainerField topicScreenField = topicScreenService
                    .getTopicScreenRowContainerField(UUID.fromString(screenFieldId));
            if (topicScreenField == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_NOT_FOUND.name()),
                        HttpStatus.NOT_FOUND);
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAccountValidity(connectedUser,
                    topicScreenField.getTopicScreenRowContainer().getTopicScreenRow().getTopicScreen().getAccount());
            if (userAccountValidity != null)
                return userAccountValidity;
            // isVisible is a Boolean that may be absent from the JSON; a missing value is rejected
            // instead of being read as false.
            if (patchTopicScreenFieldData.getIsVisible() == null) {
                return new ResponseEntity<>(
                        new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                        HttpStatus.BAD_REQUEST);
            }
            // mandatory fields keep their visibility
            List<String> mandatoryFields = List.of("TITLE_FIELD", "STATUS_LIST", "SPRINT_LIST","PROJECT_USER_LIST_SINGLE_CHOICE");
            // These types are refused even when the request would make them visible, so this check
            // does not depend on isVisible.
            if (mandatoryFields.contains(topicScreenField.getTopicField().getFieldType().getName()))
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicScreenControllerResponseMessages.MANDATORY_TOPIC_FIELD_VISIBILITY_CANNOT_BE_EDITED.name()),
                        HttpStatus.UNAUTHORIZED);
            // Gadgets are matched on this field together with any topic type that uses the screen;
            // the check runs only when hiding.
            List<TopicType> usedTopicTypes = topicScreenField.getTopicScreenRowContainer()
                    .getTopicScreenRow().getTopicScreen().getTopicTypes();
            if (!patchTopicScreenFieldData.getIsVisible() && !gadgetService
                    .getByTopicFieldAndTopicTypeIn(topicScreenField.getTopicField(), usedTopicTypes).isEmpty())
                return new ResponseEntity<>(
                        new MessageResponseData(
                                TopicScreenControllerResponseMessages.GADGET_TOPIC_FIELD_CANNOT_BE_HIDED.name()),
                        HttpStatus.UNAUTHORIZED);
            if (!patchTopicScreenFieldData.getIsVisible()) {
                // On refusal the body is a map rather than a MessageResponseData: statusMessage
                // holds the message name and listViewUsers the full name of the owner of each
                // blocking column, one entry per column, so a name can repeat.
                List<TopicListViewColumn> usedListViews = getUsedFieldInListView(topicScreenField);
                if (!usedListViews.isEmpty()) {
                    HashMap<String, Object> returnedData = new HashMap<>();
                    returnedData.put("statusMessage",
                            TopicScreenControllerResponseMessages.LIST_VIEW_TOPIC_FIELD_CANNOT_BE_HIDED.name());
                    returnedData.put("listViewUsers",
                            usedListViews.stream().map(col -> col.getTopicListView().getUser().getFullName())
                                    .collect(Collectors.toList()));
                    return new ResponseEntity<>(returnedData,
                            HttpStatus.UNAUTHORIZED);
                }
            }
            // Reached only after every check passes; the placement's order and container stay as
            // they are.
            topicScreenField.setVisible(patchTopicScreenFieldData.getIsVisible());
            topicScreenService.saveTopicScreenRowContainerField(topicScreenField);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity<>(
                    new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
                    HttpStatus.BAD_REQUEST);
        }
        return new ResponseEntity<>(
                new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_UPDATED.name()),
                HttpStatus.OK);
    }

	/**
	 * Each status the service returns as following the given one drops by one and is saved
	 * separately, so statuses at 1, 2, 3 with 2 removed end as 1, 2. The given status itself is
	 * not changed here; the caller deletes it afterwards.
	 */
	private void reorderColumnStatusesAfterDelete(ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus) {
        List<ProjectMenuSprintColumnStatus> nextColStatuses = sprintColumnService
                .getColumnStatusesAfterSelected(projectMenuSprintColumnStatus);
        for (ProjectMenuSprintColumnStatus st : nextColStatuses) {
            Integer oldOrder = st.getOrder();
            st.setOrder(oldOrder - 1);
            sprintColumnService.saveColumnStatus(st);
        }
    }

    /**
     * Each placement the service returns as following the given one loses one from its order and
     * is saved on its own. The given placement keeps its order, so callers delete it or move it to
     * another container afterwards.
     */
    private void reorderTopicScreenFieldsAfterDelete(TopicScreenRowContainerField topicScreenField) {
        List<TopicScreenRowContainerField> nextFields = topicScreenService
                .getTopicScreenRowContainerFieldsAfterSelected(topicScreenField);
        for (TopicScreenRowContainerField field : nextFields) {
            Integer oldOrder = field.getOrder();
            field.setOrder(oldOrder - 1);
            topicScreenService.saveTopicScreenRowContainerField(field);
        }
    }

    /**
     * Used when the field sits above its anchor. The field takes the anchor's current order, and
     * each placement returned as lying between them drops by one. With orders 1 to 5, moving 2
     * after 4 gives the field 4; if the service returns the placements at 3 and 4, they become 2
     * and 3.
     */
    private void reorderTopicScreenFieldsDownMove(TopicScreenRowContainerField topicScreenField,
                                                  TopicScreenRowContainerField afterTopicScreenField) {
        List<TopicScreenRowContainerField> fieldsToMove = topicScreenService
                .getTopicScreenRowContainerFieldsBetweenSelected(topicScreenField, afterTopicScreenField);
        // The anchor's order is read before the loop lowers it, so the field takes the slot the
        // anchor held.
        topicScreenField.setOrder(afterTopicScreenField.getOrder());
        topicScreenService.saveTopicScreenRowContainerField(topicScreenField);
        for (TopicScreenRowContainerField field : fieldsToMove) {
            Integer oldOrder = field.getOrder();
            field.setOrder(oldOrder - 1);
            topicScreenService.saveTopicScreenRowContainerField(field);
        }
    }

    /**
     * Used when the field sits below its anchor. The field takes the anchor's order plus one, and
     * each placement returned as lying between them rises by one. With orders 1 to 5, moving 5
     * after 2 gives the field 3; if the service returns the placements at 3 and 4, they become 4
     * and 5.
     */
    private void reorderTopicScreenFieldsUpMove(TopicScreenRowContainerField topicScreenField,
                                                TopicScreenRowContainerField afterTopicScreenField) {
        List<TopicScreenRowContainerField> fieldsToMove = topicScreenService
                .getTopicScreenRowContainerFieldsBetweenSelected(topicScreenField, afterTopicScreenField);
        // The target order is computed from the anchor before the loop runs, so the shifts below
        // cannot change it.
        topicScreenField.setOrder(afterTopicScreenField.getOrder() + 1);
        topicScreenService.saveTopicScreenRowContainerField(topicScreenField);
        for (TopicScreenRowContainerField field : fieldsToMove) {
            Integer oldOrder = field.getOrder();
            field.setOrder(oldOrder + 1);
            topicScreenService.saveTopicScreenRowContainerField(field);
        }
    }

    /**
     * Each placement returned as before the given one rises by one, then the field is set to order
     * 1. With the field at 3, the placements at 1 and 2 become 2 and 3 and the field becomes 1;
     * the placements after its old position keep their orders.
     */
    private void reorderTopicScreenFieldsAfterMoveToFirst(TopicScreenRowContainerField topicScreenField) {
        List<TopicScreenRowContainerField> nextFields = topicScreenService
                .getTopicScreenRowContainerFieldsBeforeSelected(topicScreenField);
        for (TopicScreenRowContainerField field : nextFields) {
            Integer oldOrder = field.getOrder();
            field.setOrder(oldOrder + 1);
            topicScreenService.saveTopicScreenRowContainerField(field);
        }
        topicScreenField.setOrder(1);
        topicScreenService.saveTopicScreenRowContainerField(topicScreenField);
    }

    /**
     * Returns the field's list values as id, value and order entries, sorted by order ascending. A
     * field with no list values gives an empty list, and the sort works on a stream, so the
     * field's own collection is not reordered.
     */
    private List<TopicFieldValueData> getFieldListOptions(TopicField topicField) {
        Comparator<TopicFieldListValue> ascendingOptionComparator = Comparator.comparing(TopicFieldListValue::getOrder);
        List<TopicFieldValueData> options = new ArrayList<>();
        topicField.getTopicFieldListValue().stream().sorted(ascendingOptionComparator)
                .forEach(e -> options.add(new TopicFieldValueData(e.getId().toString(), e.getValue(), e.getOrder())));
        return options;
    }

    /**
     * Save topic screen row container field in the base
     *
     * @param topicScreenRowContainer
     * @param topicField
     * @param isActive
     * @return topicScreenRowContainerField
     */
    private TopicScreenRowContainerField saveTopicScreenRowContainerField(
            TopicScreenRowContainer topicScreenRowContainer, TopicField topicField, boolean isActive) {
        // The new placement's order is one past the container's last order, so a last order of 4
        // gives 5. The saved entity returned by the service is passed back so the caller can read
        // its id.
        return topicScreenService.saveTopicScreenRowContainerField(new TopicScreenRowContainerField(isActive,
                (topicScreenService.getLastFieldOrderByScreenRowContainer(topicScreenRowContainer) + 1),
                topicScreenRowContainer, topicField));
    }

    /**
     * test if a field is used by a project
     *
     * @param topicScreenField
     * @return
     */
    private boolean isUsedField(TopicScreenRowContainerField topicScreenField) {
        // Topic history fields are never treated as used. Any other placement counts as used when
        // its screen appears among the topic type screens of any project menu schema in the
        // field's account, whichever container or field is involved.
        if (!topicScreenField.getTopicField().getFieldType().getName().equals(TopicFieldTypes.TOPIC_HISTORY.name())) {
            // Screens from every schema are pooled, so a screen can appear several times; only a
            // match count above zero matters.
            List<TopicScreen> usedScreens = new ArrayList<>();
            List<ProjectMenuSchema> usedMenus = projectService
                    .getAllByAccount(topicScreenField.getTopicField().getAccount().getName())
                    .stream()
                    .map(Project::getProjectMenuSchema)
                    .collect(Collectors.toList());
            for (ProjectMenuSchema projectMenuSchema : usedMenus) {
                usedScreens.addAll(projectMenuSchema
                        .getProjectMenuTopicCategoryScreens()
                        .stream()
                        .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                        .map(TopicTypeScreen::getTopicScreen)
                        .collect(Collectors.toList()));
            }
            return usedScreens.stream()
                    .filter(screen -> topicScreenField.getTopicScreenRowContainer().getTopicScreenRow()
                            .getTopicScreen().isEqualTo(screen))
                    .count() > 0;
        }
        return false;
    }

    /**
     * test if field used in list view
     *
     * @param topicScreenField
     * @return
     */
    private List<TopicListViewColumn> getUsedFieldInListView(TopicScreenRowContainerField topicScreenField) {
        // Collects the ids of every project whose menu schema shows this placement's screen, then
        // asks topicListViewService for the list view columns of this field within those projects.
        // An empty result lets the caller hide the field.
        Set<UUID> projectUsingField = new HashSet<>();
        List<ProjectMenuSchema> usedMenus = projectService
                .getAllByAccount(topicScreenField.getTopicField().getAccount().getName())
                .stream()
                .map(Project::getProjectMenuSchema)
                .collect(Collectors.toList());
        // A schema matches when any of its category screens leads to this screen; all projects
        // attached to it are then added, and the set drops repeats across schemas.
        for (ProjectMenuSchema projectMenuSchema : usedMenus) {
            if (projectMenuSchema
                    .getProjectMenuTopicCategoryScreens()
                    .stream()
                    .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen)
                    .map(TopicTypeScreen::getTopicScreen)
                    .filter(screen -> topicScreenField.getTopicScreenRowContainer().getTopicScreenRow()
                            .getTopicScreen().isEqualTo(screen))
                    .count() > 0) {
                projectUsingField.addAll(projectMenuSchema.getProjects().stream().map(AbstractEntity::getId)
                        .collect(Collectors.toList()));
            }
        }
        // Columns are returned rather than a flag so the caller can report whose list views block
        // the change.
        return topicListViewService.getByTopicFieldIdAndProjectIn(topicScreenField.getTopicField(), projectUsingField);
    }
}
