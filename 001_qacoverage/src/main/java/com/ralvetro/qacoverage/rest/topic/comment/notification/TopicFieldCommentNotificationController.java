/*
 * Lists, counts and deletes the signed-in user's comment notifications. The list endpoint turns
 * each notification's comment into a response item with the notified users, creator details,
 * formatted dates, topic keys and project identifiers. Avatar URLs come from two system parameters
 * read under the default account, whatever account the user belongs to. Deletion accepts either
 * one notification id or the word "all", and a single delete first checks that the notification is
 * among the user's own.
 */
package com.ralvetro.qacoverage.rest.topic.comment.notification;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentNotification;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldCommentUser;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.comment.notification.dto.TopicCommentNotificationData;
import com.ralvetro.qacoverage.rest.topic.comment.notification.dto.TopicCommentNotificationDataList;
import com.ralvetro.qacoverage.rest.topic.comment.notification.dto.TopicCommentNotificationUserData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.comment.notification.TopicFieldCommentNotificationService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/topic-comment-notification")
@CrossOrigin(origins = "*")
@Api(value="/topic-comment-notification")
public class TopicFieldCommentNotificationController {

    @Autowired
    private TopicFieldCommentNotificationService commentNotificationService;

    /**
     * Account name under which the ftp_host_url and ftp_folder_path parameters are read when
     * avatar URLs are built.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private UserService userService;

    @Autowired
    private TopicService topicService;

    /**
     * Count all notifications
     * @return
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    @ApiOperation(value = "count notifications by connected user")
    @GetMapping(value = "/count", produces = "application/json")
    public ResponseEntity countNotifications() throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        //Get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        int total = this.commentNotificationService.countAll(connectedUser);

        // Response body is a one-key JSON object, for example {"total": 7}.
        HashMap<String, Integer> returnedData = new HashMap<>();
        returnedData.put("total", total);
        return new ResponseEntity<>(returnedData, HttpStatus.OK);
    }

    /**
     * Get All topic comments notifications by connected user per page
     * @param page
     * @param limit
     * @return
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    @ApiOperation(value = "Get All topic comments notifications by connected user per page")
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity getAllTopicCommentNotificationsPerPage(@RequestParam(required = true) int page,
                                                                 @RequestParam(required = true) int limit) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        //Get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // The page number is shifted down by one before reaching the service, so page=1 is passed
        // as 0.
        int selectedPage = page - 1;
        // The total counts all of the user's notifications, not just this page, so a client can
        // work out how many pages there are.
        int total = this.commentNotificationService.countAll(connectedUser);
        List<TopicFieldCommentNotification> notifications = this.commentNotificationService.getAllPerPage(connectedUser, selectedPage, limit);

        //Build returned Data
        return new ResponseEntity<>(new TopicCommentNotificationDataList(total, buildTopicCommentNotificationsData(notifications, connectedUser)),
                                    HttpStatus.OK);
    }

    private List<TopicCommentNotificationData> buildTopicCommentNotificationsData(List<TopicFieldCommentNotification> notifications,
                                                                                  User connectedUser) {
        // Items keep the order the service returned the notifications in.
        List<TopicCommentNotificationData> returnedList = new ArrayList<>();
        for (TopicFieldCommentNotification notification : notifications){
            returnedList.add(buildTopicCommentItem(notification.getId().toString(), notification.getTopicFieldComment(), connectedUser));
        }
        return returnedList;
    }

    /**
     * Builds one response item from the notification's comment. Every user-related field calls
     * buildUserAvatar, which does parameter lookups each time.
     */
    private TopicCommentNotificationData buildTopicCommentItem(String notificationId, TopicFieldComment topicComment, User connectedUser) {
        //Build notified users
        List<TopicCommentNotificationUserData> notifiedUsers = new ArrayList<>();
        // Each notified user's avatar is built against that user's own account.
        for(TopicFieldCommentUser topicFieldCommentUser : topicComment.getNotifiedUsers()){
            notifiedUsers.add(new TopicCommentNotificationUserData(topicFieldCommentUser.getId().toString(),
                                                                   topicFieldCommentUser.getUserNotified().getId().toString(),
                                                                   topicFieldCommentUser.getUserNotified().getFullName(),
                                                                   buildUserAvatar(topicFieldCommentUser.getUserNotified(), topicFieldCommentUser.getUserNotified().getAccount()))
                              );
        }

        //Get topic comment Creator
        String createdByAvatarPath = buildUserAvatar(topicComment.getCreatedBy(), topicComment.getCreatedBy().getAccount());
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. Dates
        // are shown in the connected user's account timezone, not the creator's.
        SimpleDateFormat dateFormatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));

        //Build topic key
        String subTopicKey = null;
        String topicKey = topicComment.getTopic().getKey();
        String topicTitle = this.topicService.getTitle(topicComment.getTopic());
        // For a sub-topic the keys shift. If topic S has parent P, subTopicKey becomes S's key and
        // topicKey becomes P's key. For a top-level topic subTopicKey stays null.
        if(topicComment.getTopic().getParentTopic() != null){
            subTopicKey = topicKey;
            topicKey = topicComment.getTopic().getParentTopic().getKey();
        }

        // A missing created or updated date is sent as an empty string, not null.
        return new TopicCommentNotificationData(notificationId,
                                                topicComment.getId().toString(),
                                                topicComment.getComment(),
                                                topicComment.getLinkId(),
                                                topicComment.getCreatedBy().getId().toString(),
                                                topicComment.getCreatedBy().getFullName(),
                                                createdByAvatarPath,
                                                topicComment.getCreatedAt() != null?dateFormatter.format(topicComment.getCreatedAt()):"",
                                                topicComment.getUpdatedAt() != null?dateFormatter.format(topicComment.getUpdatedAt()):"",
                                                notifiedUsers,
                                                topicComment.getTopic().getId().toString(),
                                                topicKey,
                                                subTopicKey,
                                                topicTitle,
                                                topicComment.getTopic().getProject().getProjectKey(),
                                                topicComment.getTopic().getProject().getId().toString());
    }

    /**
     * Build the avatar path of a user
     * @param createdBy
     * @param account
     * @return
     */
    private String buildUserAvatar(User createdBy, Account account) {
        // Both parameters are read on every call. A notification with 3 notified users builds 4
        // avatars, so it makes 8 parameter lookups.
        String host = this.systemParameterService.getByNameAndAccountName("ftp_host_url", this.defaultAccountName).getValue();
        String baseFolder = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue();
        // With an avatar set, the URL is the shared folder plus its file name, for example
        // H/F/universal-avatars/USER/name. Without one, it points into the account's attachments:
        // account A, user U and photo P with extension X give H/F/attachments/A/user/U/PX. The
        // extension is appended directly, with no separator.
        String workingDirUser = host+"/"+baseFolder+"/universal-avatars/USER/";

        //check Avatar not empty
        //Get Attachment UserFileEntity to Build user Avatar path
        String createdByAvatarPath =
                createdBy.getAvatar() != null ? workingDirUser + createdBy.getAvatar().getFileName()
                        :
                        host+"/"+baseFolder+"/attachments/"+account.getId().toString()+"/user/"+
                                createdBy.getId().toString()+"/"+createdBy.getPhoto().getId()+createdBy.getPhoto().getExtension();
        return createdByAvatarPath;
    }

    /**
     * Delete sent notification
     * @param id
     * @return
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    @ApiOperation(value = "Delete notification by id /all")
    @DeleteMapping(value = "", produces = "application/json")
    public ResponseEntity deleteTopicCommentById(@RequestParam(required = true) String id) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
        //Get connected user
        User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

        // The try covers UUID.fromString, which throws IllegalArgumentException for an id that is
        // neither "all" nor a valid UUID.
        try{

            // "all" is matched case-insensitively. The user's notifications are then deleted one
            // at a time, and an empty list deletes nothing.
            if(id.equalsIgnoreCase("all")){
                List<TopicFieldCommentNotification> notifications = this.commentNotificationService.getAll(connectedUser);
                for (TopicFieldCommentNotification topicFieldCommentNotification : notifications){
                    this.commentNotificationService.delete(topicFieldCommentNotification);
                }
            }else {
                TopicFieldCommentNotification notification = this.commentNotificationService.get(UUID.fromString(id));
                // A missing notification and one that belongs to another user get the same 404.
                if (notification == null || !isNotificationOfUser(notification, connectedUser)) {
                    return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_COMMENT_NOTIFICATION_NOT_FOUND.name()),
                            HttpStatus.NOT_FOUND);
                }

                //Delete topic comment notification
                this.commentNotificationService.delete(notification);
            }
        }catch (IllegalArgumentException exception){
            return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
        }

        // Also returned for "all" when the user had no notifications.
        return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_COMMENT_NOTIFICATION_DELETED.name()),HttpStatus.OK);
    }

    /**
     * Ownership is checked by loading all of the user's notifications and comparing ids as
     * strings. The cost grows with the number of notifications the user has.
     */
    private boolean isNotificationOfUser(TopicFieldCommentNotification notification, User connectedUser) {
        String notificationId = notification.getId().toString();
        for (TopicFieldCommentNotification userNotification : this.commentNotificationService.getAll(connectedUser)) {
            if (userNotification.getId().toString().equals(notificationId)) {
                return true;
            }
        }
        return false;
    }

}
