package com.ralvetro.qacoverage.rest.topic;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMoveStatus;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.dto.TopicControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.dto.TopicItemFieldValueData;
import com.ralvetro.qacoverage.rest.topic.dto.TopicPatchMediaData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusData;
import com.ralvetro.qacoverage.rest.topic.field.status.dto.TopicFieldStatusTitleData;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderData;
import com.ralvetro.qacoverage.rest.topic.folder.dto.TopicFolderDetailsData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.field.status.TopicFieldStatusService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;

import io.swagger.annotations.Api;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.net.ftp.FTPClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/topic")
@CrossOrigin(value = "*")
@Api("/topic")
public class TopicController {

    @Autowired
    private TopicService topicService;
    @Autowired
    private TopicFolderService topicFolderService;
    @Autowired
    private SystemParameterService systemParameterService;
    @Autowired
    private TopicFieldService topicFieldService;
    @Autowired
    private ProjectService projectService;
    @Autowired
    private TopicFieldStatusService topicFieldStatusService;
    @Value("${account.default}")
    private String defaultAccountName;
    @Autowired
    private SprintService sprintService;
    @Autowired
    private MediaService mediaService;

    /**
     * Returns false as soon as one value is null or names no sprint the service can find. An empty
     * list returns true. A value that is not UUID text makes UUID.fromString throw
     * IllegalArgumentException rather than return false.
     */
    private boolean checkSprintListField(TopicItemFieldValueData fieldValueData) {
        for (String value : fieldValueData.getFieldValues()) {
            if (value == null || sprintService.get(UUID.fromString(value)) == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Closes the gap a deleted topic leaves among its siblings. For example, deleting order 3 out
     * of 1..5 turns 4 and 5 into 3 and 4. Each sibling is saved on its own.
     */
    private void reorderTopicsAfterDelete(Topic topic) {
        List<Topic> nextTopics = topicService.getTopicsUnderParentAfterSelected(topic);
        int oldOrder;
        for (Topic nextTopic : nextTopics) {
            oldOrder = nextTopic.getOrder();
            nextTopic.setOrder(oldOrder - 1);
            topicService.save(nextTopic);
        }
    }

    /**
     * Does the same gap closing as reorderTopicsAfterDelete, but for the sub-topics inside one
     * topic.
     */
    private void reorderSubTopicsAfterDelete(Topic subTopic) {
        List<Topic> nextSubTopics = topicService.getSubTopicsInTopicAfterSelected(subTopic);
        int oldOrder;
        for (Topic nextTopic : nextSubTopics) {
            oldOrder = nextTopic.getOrder();
            nextTopic.setOrder(oldOrder - 1);
            topicService.save(nextTopic);
        }
    }

    /**
     * The moved topic lands directly after afterTopic (its order + 1). Every topic the service
     * returns as lying between the two is pushed one place later to make room.
     */
    private void reorderTopicsUpMove(Topic topic, Topic afterTopic) {
        List<Topic> topicsToMove = topicService.getTopicsBetweenSelected(topic, afterTopic);
        int oldOrder;

        topic.setOrder(afterTopic.getOrder() + 1);
        topicService.save(topic);
        for (Topic topicToMove : topicsToMove) {
            oldOrder = topicToMove.getOrder();
            topicToMove.setOrder(oldOrder + 1);
            topicService.save(topicToMove);
        }
    }

    /**
     * Here the moved topic takes afterTopic's own order, not order + 1, because the topics in
     * between each move one place earlier.
     */
    private void reorderTopicsDownMove(Topic topic, Topic afterTopic) {
        List<Topic> topicsToMove = topicService.getTopicsBetweenSelected(topic, afterTopic);
        int oldOrder;

        topic.setOrder(afterTopic.getOrder());
        topicService.save(topic);
        for (Topic topicToMove : topicsToMove) {
            oldOrder = topicToMove.getOrder();
            topicToMove.setOrder(oldOrder - 1);
            topicService.save(topicToMove);
        }
    }

    /**
     * Orders start at 1. Every earlier sibling is shifted one place later before the topic takes
     * slot 1, so no two siblings share a number.
     */
    private void reorderTopicsAfterMoveToFirst(Topic topic) {
        List<Topic> nextTopics = topicService.getTopicsBeforeSelected(topic);
        int oldOrder;

        for (Topic nextTopic : nextTopics) {
            oldOrder = nextTopic.getOrder();
            nextTopic.setOrder(oldOrder + 1);
            topicService.save(nextTopic);
        }
        topic.setOrder(1);
        topicService.save(topic);
    }

    /**
     * The result is keyed by folder id, with a single "root" entry. Root is inserted first, so a
     * LinkedHashMap keeps it at the front of the returned order.
     */
    private Map<String, Object> buildTopicFoldersList(Project project, TopicCategory topicCategory, User connectedUser) {
        LinkedHashMap<String, Object> returnedList = new LinkedHashMap<>();
        List<TopicFolder> rootFolders = this.topicFolderService.getAllRootFoldersByProjectAndTopicCategory(project,
                topicCategory);

        addItemToFoldersList(true, null, rootFolders, returnedList, project, topicCategory, connectedUser);
        return loopFolders(rootFolders, returnedList, project, topicCategory, connectedUser);
    }

    /**
     * All folders of one sibling list are added before any of their descendants. Each child list
     * is then walked fully, in order, before the next one. An empty list adds nothing.
     */
    public Map<String, Object> loopFolders(List<TopicFolder> folders, Map<String, Object> returnedList, Project project,
                                           TopicCategory topicCategory, User connectedUser) {
        List<List<TopicFolder>> subFolders = new LinkedList<>();
        Iterator<TopicFolder> folderItemIterator = folders.iterator();
        while (folderItemIterator.hasNext()) {
            TopicFolder folder = folderItemIterator.next();
            addItemToFoldersList(false, folder, folder.getChildrenTopicFolders(), returnedList, project, topicCategory, connectedUser);
            if (!folder.getChildrenTopicFolders().isEmpty()) {
                subFolders.add(folder.getChildrenTopicFolders());
            }
        }
        for (List<TopicFolder> loopFolder : subFolders) {
            loopFolders(loopFolder, returnedList, project, topicCategory, connectedUser);
        }
        return returnedList;
    }

    /**
     * When isRoot is true, folder is unused and may be null. Root reports the project and category
     * topic count as both its own count and its total.
     */
    private Map<String, Object> addItemToFoldersList(boolean isRoot, TopicFolder folder, List<TopicFolder> subFolders, Map<String, Object> returnedList, Project project, TopicCategory category, User connectedUser) {
        if (isRoot) {
            int count = topicService.countAllTopicsByProjectAndCategory(project, category);
            returnedList.put("root", new TopicFolderData("root", subFolders.stream().map(f -> f.getId().toString()).collect(Collectors.toList()),
                    new TopicFolderDetailsData("root", count, count)));
        } else {
            // The total passes the folder's own count into countAllTopics, so descendant counts
            // are added on top of it.
            returnedList.put(folder.getId().toString(), new TopicFolderData(folder.getId().toString(), subFolders.stream().map(f -> f.getId().toString()).collect(Collectors.toList()),
                    new TopicFolderDetailsData(folder.getTitle(), folder.getTopicsCount(connectedUser), folder.countAllTopics(folder, folder.getTopicsCount(connectedUser)))));
        }
        return returnedList;
    }

    /**
     * The formatter is built per call and set to the connected user's account time zone, so
     * createdAt is shown in that zone.
     */
    public TopicFieldStatusData buildTopicFieldStatusData(TopicFieldStatus topicFieldStatus, User connectedUser) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone(connectedUser.getAccount().getTimezone()));
        List<TopicFieldStatusTitleData> titles = new ArrayList<>();

        Comparator<TopicFieldStatusTitle> ascendingComparator =
                Comparator.comparing(TopicFieldStatusTitle::getTitle);

        // Titles are sorted ascending by title text, whatever their language.
        List<TopicFieldStatusTitle> topicFieldStatusTitles =
                topicFieldStatusService.getTitlesByFieldStatusId(topicFieldStatus.getId()).stream().sorted(ascendingComparator).collect(Collectors.toList());

        Avatar avatar = topicFieldStatus.getAvatar();

        String baseFolder = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue();
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        // An avatar gives a path without the host. An uploaded icon gives a host-prefixed URL
        // ending in icon id plus extension, which carries its own dot. Without an avatar, the
        // status must have an icon, or getIcon() fails here.
        String iconPath = avatar != null ? baseFolder + "/universal-avatars/STATUS_FIELD/" + topicFieldStatus.getAvatar().getFileName() :
                host + "/" + baseFolder + "/attachments/" + topicFieldStatus.getAccount().getId().toString() +
                        "/status-field/" + topicFieldStatus.getId().toString() + "/" + topicFieldStatus.getIcon().getId()
                        + topicFieldStatus.getIcon().getExtension();
        String mediaId = null;
        String avatarKey = null;
        // Exactly one of avatarKey and mediaId is set, matching the branch that built iconPath.
        if (avatar != null) {
            avatarKey = topicFieldStatus.getAvatar().getKey();
        } else {
            mediaId = topicFieldStatus.getIcon().getId().toString();
        }

        topicFieldStatusTitles.stream().forEach(e -> titles.add(new TopicFieldStatusTitleData(e.getTitle(), e.getLanguage().getCode(), e.getDescription())));

        return new TopicFieldStatusData(topicFieldStatus.getId().toString(), titles, topicFieldStatus.getAccount().getName(),
                dateFormatter.format(topicFieldStatus.getCreatedAt()), iconPath, avatarKey, mediaId,
                topicFieldStatus.getColor());
    }


    /**
     * Moves each listed media from the project's tmp-files folder into the topic's folder and
     * rewrites links to it. Returns the rich-text value from the last replacement made, or null if
     * none was made.
     */
    private String patchTopicMedia(Topic topic, List<TopicPatchMediaData> topicPatchMediaData, User connectedUser) throws IOException {
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String workingDirTopic = this.systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + topic.getAccount().getId().toString() + "/topic" + "/" + topic.getId().toString();
        String workingDirProject = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + topic.getProject().getAccount().getId().toString() + "/project" + "/" + topic.getProject().getId().toString() + "/tmp-files";
        String newValue = null;
        // One FTP connection is reused for every delete in the loop and closed after it.
        FTPClient ftpClient = mediaService.connectFtpClient();
        for (TopicPatchMediaData topicPatchMedia : topicPatchMediaData) {
            for (String mediaId : topicPatchMedia.getMediaIds()) {
                Media media = mediaService.getById(UUID.fromString(mediaId));
                String oldValue, mediaProjectPath;
                mediaProjectPath = host + "/" + workingDirProject + "/" + media.getId().toString() + media.getExtension();
                Media newMedia = createAndUploadMedia(workingDirTopic, new File(mediaProjectPath), workingDirProject + "/" + media.getId().toString() + media.getExtension(), MediaTypes.TOPIC_ATTACHMENT);
                Media createdMedia = mediaService.getById(newMedia.getId());

                boolean isUploaded = mediaService.checkFileOnFTPServer(workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
                // Attachment, size accounting, link rewrite and source deletion only happen once
                // the copy is seen on the server. A failed copy leaves the original media in
                // place.
                if (isUploaded) {
                    topicService.addAttachment(createdMedia, topic, connectedUser, false);
                    // size in bytes converted to megabytes
                    topic.getAccount().incrementAttachmentSize(Double.parseDouble("" + newMedia.getSizeBytes()) / 1048576);
                    // The stored field text holds the host-prefixed tmp-files URL, so that full
                    // URL is what gets replaced.
                    oldValue = mediaProjectPath;
                    newValue = replaceTopicFieldValueMediaPath(topicPatchMedia, topic, createdMedia, oldValue, workingDirTopic, host);
                    // The FTP file, the project link and the media record are removed in this
                    // order, after the new media is attached.
                    mediaService.deleteFileOnFTP(ftpClient, workingDirProject + "/" + media.getId() + media.getExtension());
                    projectService.deleteMediaProject(projectService.getProjectMediaByMediaId(media.getId()));
                    mediaService.deleteMedia(media.getId());
                }
            }
        }
        mediaService.disconnectFtpClient(ftpClient);
        return newValue;
    }

    /**
     * Rich-text fields get the URL replaced in their single value, and that value is returned.
     * Comment fields get it replaced in every comment and return null. Any other field type is
     * left unchanged and also returns null.
     */
    private String replaceTopicFieldValueMediaPath(TopicPatchMediaData topicPatchMedia, Topic topic, Media createdMedia, String mediaProjectPath, String workingDirTopic, String host) {
        String newValue;
        TopicField topicField = topicFieldService.get(UUID.fromString(topicPatchMedia.getFieldId()));
        if (topicField.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_INLINE.name()) ||
                topicField.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name())) {
            TopicFieldValue fieldValue = topicService.getFieldValueStr(topic.getId(), UUID.fromString(topicPatchMedia.getFieldId()));
            newValue = fieldValue.getValue().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
            fieldValue.setValue(newValue);
            topicService.saveFieldValue(fieldValue);
            return newValue;
        } else if (topicField.getFieldType().getName().equals(TopicFieldTypes.ACTIVITY_COMMENT.name())) {
            topicService.getTopicFieldComments(topic, topicField).forEach(comment -> {
                String newValue1 = comment.getComment().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
                comment.setComment(newValue1);
                topicService.saveTopicComment(comment);
            });
        }
        return null;
    }


    private Media createAndUploadMedia(String workingDir, java.io.File file, String path, MediaTypes mediaType) throws IOException {
        // The split is at the first dot, so "a.b.pdf" gives name "a" and extension ".b.pdf". A
        // name without a dot makes substring throw StringIndexOutOfBoundsException.
        String extension = file.getName().substring(file.getName().indexOf('.'));
        String fileName = file.getName().substring(0, file.getName().indexOf('.'));
        // The media record is created before the copy, because its new id names the copied file.
        Media createdMedia = mediaService.createMedia(fileName, extension, mediaType, file.length());

        mediaService.copyFileOnFTP(createdMedia.getId(), path, extension, workingDir, mediaType);

        return createdMedia;
    }

    /**
     * Returns the first screen whose topic type matches the topic, or null if none does.
     */
    private ProjectMenuTopicCategoryScreen getProjectMenuScreen(Project project, String topicCategory, Topic topic) {
        System.out.println(project.getProjectMenuSchema().getProjectMenuTopicCategory(topicCategory).getProjectMenuTopicCategoryScreens().stream().filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).findFirst().orElse(null));
        return project.getProjectMenuSchema().getProjectMenuTopicCategory(topicCategory).getProjectMenuTopicCategoryScreens().stream().filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType())).findFirst().orElse(null);
    }

    private void moveTopicsToAnotherFolder(User connectedUser, List<String> topicsIds, TopicFolder topicFolder, TopicMoveStatus moveTopicStatus) {
        topicService.moveMutipleTopics(connectedUser, topicsIds, topicFolder, moveTopicStatus);
    }

    /**
     * Returns the first failing check's response, or null when every id passes. Checks run in this
     * order: not found 404, authorization, category mismatch 400, already in the target folder
     * 400.
     */
    private ResponseEntity<MessageResponseData> checkTopicsToMove(List<String> topicsIds, TopicFolder topicFolder, User connectedUser, String topicCategory) {
        for (String id : topicsIds) {
            Topic topic = topicService.get(UUID.fromString(id));
            if (topic == null) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.TOPIC_NOT_FOUND.name()), HttpStatus.NOT_FOUND);
            }
            // The required permission is built from the category, e.g. "test" becomes
            // "MANAGE_TEST".
            ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, topic.getProject().getAccount(), projectService.getAssignedUserByProjectAndUser(topic.getProject().getId(), connectedUser.getId()), Arrays.asList("MANAGE_" + topicCategory.toUpperCase()));
            if (userAccountValidity != null) {
                return userAccountValidity;
            }

            if (!topic.getTopicCategory().isEqualTo(topicFolder.getTopicCategory())) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_DATA.name()), HttpStatus.BAD_REQUEST);
            }
            if (topic.getFolder().isEqualTo(topicFolder)) {
                return new ResponseEntity<>(new MessageResponseData(TopicControllerResponseMessages.INVALID_TOPIC_POSITION.name()), HttpStatus.BAD_REQUEST);
            }
        }
        return null;
    }
}
