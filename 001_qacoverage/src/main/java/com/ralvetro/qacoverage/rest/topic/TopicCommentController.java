/*
 * Serves REST endpoints that list, read, add, edit, notify about and delete comments attached to
 * one field of a topic. Every handler follows the same path: load the topic or comment by UUID,
 * turn its stored category name back into a plain category name when the license is on-premise,
 * and pass the connected user, the topic's account, the user's project assignment and two
 * permission names to QacoverageUtils.checkUserAuthorization. A non-null result from that check is
 * returned as the response. Handlers that change a comment also record a TopicFieldHistory entry,
 * and buildTopicCommentItem turns each entity into the TopicCommentData the client receives.
 */
package com.ralvetro.qacoverage.rest.topic;

import com.mysql.cj.exceptions.DataTruncationException;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicCommentData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicCommentDataList;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.user.UserService;

import freemarker.template.TemplateException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
 * Handlers are stateless between requests; the injected services hold all persistence, and each
 * handler looks up the connected user again from the security context.
 */
@RestController
@RequestMapping("/topic-comment")
@CrossOrigin("*")
@Api(value = "/topic-comment")
public class TopicCommentController {

    @Autowired
    private TopicService topicService;

    @Autowired
    private UserService userService;

    @Autowired
    private ProjectService projectService;

    /**
     * Account name used only for the system-parameter lookups that build avatar URLs, so every
     * comment's avatar path is built from the default account's host and folder settings.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private TopicFieldService topicFieldService;

    /**
     * Supplies the license type and the original machine id that are needed to decode category
     * names stored in hashed form under an on-premise license.
     */
    @Autowired
    private ApplicationLicenseConfiguration licenseConfig;

    @Autowired
    private TopicFieldHistoyService topicFieldHistoryService;

    /**
     * Returns one page of comments for a topic field, together with the total count so the client
     * can size its paging controls.
     */
    @ApiOperation(value = "Get All topic comments by topic per page")
    @GetMapping(value = "/topic/{id}/field/{fieldId}", produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity getAllTopicCommentsByTopicPerPage(@PathVariable String id, @PathVariable String fieldId,
            @RequestParam(required = true) int page,
            @RequestParam(required = true) int limit)
            throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        // The user is resolved outside the try block, so this lookup is not covered by the
        // IllegalArgumentException handler below.
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        Topic topic;
        TopicField topicField;
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed id, which the catch
            // below answers with 400 INVALID_DATA instead of a server error.
            topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            topicField = topicFieldService.get(UUID.fromString(fieldId));
            if (topicField == null) {
                return new ResponseEntity(new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // Under an on-premise license the stored name equals sha1Encode of the enum name keyed
            // by the machine id, so each enum value is encoded and compared until one matches;
            // with no match the stored name is kept unchanged, and there is no break, so a later
            // match would overwrite an earlier one.
            String topicCategoryName = topic.getTopicCategory().getName();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                for (TopicCategories category : TopicCategories.values()) {
                    if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        topicCategoryName = category.name();
                    }
                }
            }
            // For a plain category name C the accepted permissions are MANAGE_C and VIEW_C, so
            // read access is enough to list comments; a non-null response from the check already
            // carries the refusal status.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // The page parameter is one-based for the client and is shifted down before being passed
        // on, so page=1 sends 0 and page=3 sends 2.
        int selectedPage = page - 1;
        // Count and page are fetched with the same topic and field, so total describes all
        // comments of that field, not only the ones on this page.
        int total = topicService.countAllTopicCommentField(topic, topicField);
        List<TopicFieldComment> topicComments = topicService.getTopicFieldCommentsPerPage(topic, topicField, selectedPage, limit);
        // Each comment on the page is converted with the connected user's account timezone for its
        // dates.
        return new ResponseEntity(new TopicCommentDataList(total, buildTopicCommentsData(topicComments, connectedUser)), HttpStatus.OK);
    }

    /**
     * Returns a single comment, checked against the permissions of the topic it belongs to rather
     * than the field.
     */
    @ApiOperation(value = "Get   topic comment by id")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getTopicCommentById(
            @PathVariable String id) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        TopicFieldComment topicFieldComment;
        try {
            topicFieldComment = topicService.getTopicFieldComment(UUID.fromString(id));
            if (topicFieldComment == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_COMMENT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // The category comes from the comment's topic; decoding works the same way as in the
            // paging handler.
            String topicCategoryName = topicFieldComment.getTopic().getTopicCategory().getName();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                for (TopicCategories category : TopicCategories.values()) {
                    if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        topicCategoryName = category.name();
                    }
                }
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFieldComment.getTopic().getAccount(), projectService.getAssignedUserByProjectAndUser(topicFieldComment.getTopic().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // The response is built after the try block, so a fault while building it is not turned
        // into INVALID_DATA.
        return new ResponseEntity(buildTopicCommentItem(topicFieldComment, connectedUser), HttpStatus.OK);
    }

    /**
     * Creates a comment on a topic field, optionally listing users to be notified, and answers 201
     * with the stored comment.
     */
    @ApiOperation(value = "Add topic comment to topic ")
    @PostMapping(value = "/topic/{id}/field/{fieldId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity addCommentToTopic(
            @PathVariable String id, @PathVariable String fieldId, @RequestBody TopicCommentData commentData) throws InvalidKeyException, NoSuchAlgorithmException, IOException, TemplateException, URISyntaxException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            TopicField topicField = topicFieldService.get(UUID.fromString(fieldId));
            if (topicField == null) {
                return new ResponseEntity(new MessageResponseData(TopicFieldControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            String topicCategoryName = topic.getTopicCategory().getName();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                for (TopicCategories category : TopicCategories.values()) {
                    if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        topicCategoryName = category.name();
                    }
                }
            }
            // Same MANAGE or VIEW rule as for reading, so any user who may view the category may
            // also add comments.
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // A missing comment text is rejected here, while an empty string passes this check.
            if (commentData.getComment() == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
            // Every notified id must belong to a user assigned to the topic's project; anyMatch
            // stops at the first unassigned id, and a malformed id makes UUID.fromString throw,
            // which ends in 400 INVALID_DATA.
            if (commentData.getEmailNotifications() != null && commentData.getEmailNotifications().stream()
                    .anyMatch(
                            userId -> projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), UUID.fromString(userId)
                                    ) == null)) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.USER_NOTIFIED_NOT_ASSIGNED.name()), HttpStatus.BAD_REQUEST);
            }
            // When the check above passes, every id has already been parsed and found assigned, so
            // this loop does not hit a format error; a null list yields an empty collection rather
            // than null.
            Collection<TopicFieldCommentUser> notifiedUsers = new ArrayList<>();
            if (commentData.getEmailNotifications() != null) {
                for (String userId : commentData.getEmailNotifications()) {
                    notifiedUsers.add(new TopicFieldCommentUser(userService.get(UUID.fromString(userId))));
                }
            }
            // The service receives the category name exactly as stored on the topic, not the
            // decoded name computed for the permission check.
            TopicFieldComment newTopicComment = topicService.addTopicComment(new TopicFieldComment(topicField, connectedUser, topic, commentData.getComment(), notifiedUsers), topic.getTopicCategory().getName());
            // The saved comment is loaded again by its new id, so the response reflects the
            // persisted entity and its relations.
            newTopicComment = topicService.getTopicFieldComment(newTopicComment.getId());
            // The response shows the time of this request as the creation time; this value is set
            // on the loaded object after the save call.
            newTopicComment.setCreatedAt(new Timestamp(new Date().getTime()));
            // The history entry is written only after the comment was added, so a rejected request
            // leaves no TOPIC_COMMENT_ADD record.
            topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topic, TopicFieldHistoryActions.TOPIC_COMMENT_ADD.name()));
            return new ResponseEntity(buildTopicCommentItem(newTopicComment, connectedUser), HttpStatus.CREATED);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (DataTruncationException exception) {
            // When the MySQL connector reports data truncation while saving, the client gets 400
            // with UNSUPPORTED_TOPIC_VALUE_CHARACTERS instead of a server error.
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Partially updates a comment; fields left null in the body keep their current values.
     */
    @ApiOperation(value = "Edit topic comment by id")
    @PatchMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity editTopicCommentById(@PathVariable String id, @RequestBody TopicCommentData commentData) throws InvalidKeyException, NoSuchAlgorithmException, IOException, TemplateException, URISyntaxException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TopicFieldComment topicFieldComment = topicService.getTopicFieldComment(UUID.fromString(id));
            if (topicFieldComment == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_COMMENT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            String topicCategoryName = topicFieldComment.getTopic().getTopicCategory().getName();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                for (TopicCategories category : TopicCategories.values()) {
                    if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        topicCategoryName = category.name();
                    }
                }
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFieldComment.getTopic().getAccount(), projectService.getAssignedUserByProjectAndUser(topicFieldComment.getTopic().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Beyond the category permissions, only the comment's creator may edit it; anyone else
            // gets 401 with CANNOT_EDIT_THIS_COMMENT.
            if (!connectedUser.isEqualTo(topicFieldComment.getCreatedBy())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.CANNOT_EDIT_THIS_COMMENT.name()), HttpStatus.UNAUTHORIZED);
            }
            // Notified users are validated before anything is changed, so a rejected list leaves
            // the comment untouched.
            if (commentData.getEmailNotifications() != null && commentData.getEmailNotifications().stream()
                    .anyMatch(
                            userId -> projectService.getAssignedUserByProjectAndUser(topicFieldComment.getTopic().getProject().getId(), UUID.fromString(userId)
                                    ) == null)) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.USER_NOTIFIED_NOT_ASSIGNED.name()), HttpStatus.BAD_REQUEST);
            }
            // A null comment keeps the old text, so a body that carries only emailNotifications
            // changes just the recipients.
            if (commentData.getComment() != null) {
                topicFieldComment.setComment(commentData.getComment());
            }
            // A non-null list replaces all recipients: the old ones are removed first, then the
            // new ones are set, so an empty list clears every recipient while a null list keeps
            // them.
            if (commentData.getEmailNotifications() != null) {
                Collection<TopicFieldCommentUser> notifiedUsers = new ArrayList<>();
                for (String userId : commentData.getEmailNotifications()) {
                    notifiedUsers.add(new TopicFieldCommentUser(userService.get(UUID.fromString(userId))));
                }
                topicFieldComment.removeAllUsersNotified();
                topicFieldComment.setNotifiedUsers(notifiedUsers);
            }
            // The change is saved before the history entry is written, and the history records the
            // topic rather than the field.
            topicService.saveTopicComment(topicFieldComment);
            topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topicFieldComment.getTopic(), TopicFieldHistoryActions.TOPIC_COMMENT_EDIT.name()));
            // The comment is fetched again by id after saving, so the response shows the stored
            // state, including timestamps set during the save.
            return new ResponseEntity(buildTopicCommentItem(topicService.getTopicFieldComment(UUID.fromString(id)), connectedUser), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        } catch (DataTruncationException exception) {
            return new ResponseEntity(new MessageResponseData(TopicFolderControllerResponseMessages.UNSUPPORTED_TOPIC_VALUE_CHARACTERS.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Sends the notification for an existing comment to its current recipients; although mapped to
     * GET, it has side effects and is limited to the comment's creator.
     */
    @ApiOperation(value = "Notify Topic comment Users")
    @GetMapping(value = "/{id}/notify", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity notifyCommentUsers(@PathVariable String id) throws InvalidKeyException, NoSuchAlgorithmException, IOException, TemplateException, URISyntaxException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TopicFieldComment topicFieldComment = topicService.getTopicFieldComment(UUID.fromString(id));
            if (topicFieldComment == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_COMMENT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            String topicCategoryName = topicFieldComment.getTopic().getTopicCategory().getName();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                for (TopicCategories category : TopicCategories.values()) {
                    if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        topicCategoryName = category.name();
                    }
                }
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFieldComment.getTopic().getAccount(), projectService.getAssignedUserByProjectAndUser(topicFieldComment.getTopic().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }
            // Notifying reuses the edit ownership rule and its CANNOT_EDIT_THIS_COMMENT message.
            if (!connectedUser.isEqualTo(topicFieldComment.getCreatedBy())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.CANNOT_EDIT_THIS_COMMENT.name()), HttpStatus.UNAUTHORIZED);
            }
            // The stored category name of the topic is passed unchanged, as in the add handler.
            topicService.notifyTopicCommentUsers(topicFieldComment, topicFieldComment.getTopic().getTopicCategory().getName());
            // After sending, each recipient is recorded as a recently selected project user for
            // the connected user within the topic's project.
            topicFieldComment.getNotifiedUsers().forEach(user -> projectService.saveRecentSelectedProjectUser(topicFieldComment.getTopic().getProject(), connectedUser, user.getUserNotified()));
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.COMMENT_NOTIFICATION_SENT.name()), HttpStatus.OK);
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Deletes a comment that the connected user created and records the deletion in the field
     * history.
     */
    @ApiOperation(value = "Delete topic comment by id")
    @DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity deleteTopicCommentById(@PathVariable String id) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        User connectedUser = userService.getUserByUsername(new QacoverageUtils().getConnectedUser());
        try {
            TopicFieldComment topicFieldComment = topicService.getTopicFieldComment(UUID.fromString(id));
            if (topicFieldComment == null) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_COMMENT_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            String topicCategoryName = topicFieldComment.getTopic().getTopicCategory().getName();
            if (licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name())) {
                for (TopicCategories category : TopicCategories.values()) {
                    if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), licenseConfig.getOriginalMachineId()))) {
                        topicCategoryName = category.name();
                    }
                }
            }
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topicFieldComment.getTopic().getAccount(), projectService.getAssignedUserByProjectAndUser(topicFieldComment.getTopic().getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategoryName, "VIEW_" + topicCategoryName));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            // Deletion has its own message, CANNOT_DELETE_THIS_COMMENT, but the same creator-only
            // rule and 401 status as editing.
            if (!connectedUser.isEqualTo(topicFieldComment.getCreatedBy())) {
                return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.CANNOT_DELETE_THIS_COMMENT.name()), HttpStatus.UNAUTHORIZED);
            }
            topicService.deleteComment(topicFieldComment);
            // The topic is read from the in-memory entity after deletion, so the history entry can
            // still refer to it.
            topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topicFieldComment.getTopic(), TopicFieldHistoryActions.TOPIC_COMMENT_DELETE.name()));
        } catch (IllegalArgumentException exception) {
            return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }
        // The success response is built outside the try, after both the deletion and the history
        // save have finished.
        return new ResponseEntity(new MessageResponseData(TopicControllerResponseMessages.TOPIC_COMMENT_DELETED.name()), HttpStatus.OK);
    }

    /**
     * Keeps the order of the incoming list, so the page order chosen by the service is what the
     * client sees.
     */
    private List<TopicCommentData> buildTopicCommentsData(List<TopicFieldComment> topicComments, User connectedUser) {
        List<TopicCommentData> returnedList = new ArrayList<>();
        for (TopicFieldComment topicComment : topicComments) {
            returnedList.add(buildTopicCommentItem(topicComment, connectedUser));
        }
        return returnedList;
    }

    /**
     * Each call reads two system parameters, so a page of N comments performs 2N parameter
     * lookups.
     */
    private TopicCommentData buildTopicCommentItem(TopicFieldComment topicComment, User connectedUser) {
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        // With host h and folder f this gives h/f/universal-avatars/USER/, to which the avatar
        // file name is appended.
        String workingDirUser = host + "/" + baseFolder + "/universal-avatars/USER/";
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe and
        // must not be shared between requests.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Dates are shown in the timezone of the connected user's account, not the comment
        // author's, so two viewers from different accounts can see different times.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        // Without an avatar the path falls back to the creator's photo under the topic account's
        // attachment folder: h/f/attachments/<accountId>/user/<userId>/<photoId> followed directly
        // by the photo extension, with no separator added.
        String createdByAvatarPath = topicComment.getCreatedBy().getAvatar() != null ? workingDirUser + topicComment.getCreatedBy().getAvatar().getFileName()
                : host + "/" + baseFolder + "/attachments/" + topicComment.getTopic().getAccount().getId().toString() + "/user/" + topicComment.getCreatedBy().getId().toString() + "/" + topicComment.getCreatedBy().getPhoto().getId() + topicComment.getCreatedBy().getPhoto().getExtension();
        // A null creation or update time becomes an empty string rather than null, and notified
        // users are sent as a list of user id strings in the order the entity returns them.
        return new TopicCommentData(topicComment.getId().toString(), topicComment.getComment(), topicComment.getLinkId(), topicComment.getCreatedBy().getId().toString(), topicComment.getCreatedBy().getFullName(), createdByAvatarPath, topicComment.getCreatedAt() != null ? dateFormatter.format(topicComment.getCreatedAt()) : "", topicComment.getUpdatedAt() != null ? dateFormatter.format(topicComment.getUpdatedAt()) : "", topicComment.getNotifiedUsers().stream().map(user -> user.getUserNotified().getId().toString()).collect(Collectors.toList()));
    }

}
