/*
 * Implements the topic service on Spring Data JPA repositories: paged listing and counting of
 * topics, sub-topics, attachments and comments, key generation, versioning, deletion, cloning and
 * moving. List and count methods come in pairs that build the same criteria from composable
 * TopicSpecification objects. One group of pairs is scoped by a set of folder ids, the other by a
 * project and a category name. Clone and move jobs run with @Async, read their entities again by
 * id, report progress through TopicCloneStatus or TopicMoveStatus rows and write a topic history
 * entry. Attachment files sit on an FTP server under ftp_folder_path/attachments/<account
 * id>/topic/<topic id>, and cloning copies them and rewrites their URLs inside rich-text values
 * and test script steps.
 */
package com.ralvetro.qacoverage.service.topic;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.IntervalReferenceType;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.ReferenceType;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.enums.TopicCloneStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicMoveStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicTestScripts;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCloneStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryTestCaseUpdateValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateNewIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistoryUpdateOldIdValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMedia;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMoveStatus;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicBulkEditStatusRepository;
import com.ralvetro.qacoverage.persistence.topic.field.repository.TopicFieldRepository;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicCloneStatusRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFieldCommentRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFieldPrivateUserRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFieldScriptRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFieldUserRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFieldValueRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicMediaRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicMoveStatusRepository;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicRepository;
import com.ralvetro.qacoverage.persistence.topic.specification.TopicFieldValueSpecification;
import com.ralvetro.qacoverage.persistence.topic.specification.TopicMediaSpecification;
import com.ralvetro.qacoverage.persistence.topic.specification.TopicSpecification;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScriptStep;
import com.ralvetro.qacoverage.persistence.topic.test.script.repository.TopicTestScriptRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStep;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepAzureDevopsWorkItem;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.result.status.TestResultStatusService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.comment.notification.TopicFieldCommentNotificationService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;
import com.ralvetro.qacoverage.service.util.MailingService;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class TopicServiceImpl implements TopicService {

    private final static Logger LOGGER = LogManager.getLogger(TopicServiceImpl.class);

    @Autowired
    private TopicRepository topicRepository;

    @Autowired
    private TopicFieldValueRepository topicFieldValueRepository;

    @Autowired
    private TopicFieldUserRepository topicFieldUserRepository;

    @Autowired
    private TopicMediaRepository topicMediaRepository;

    @Autowired
    private TopicTestScriptService topicTestScriptService;
    
    @Autowired
    private TopicTestScriptRepository topicTestScriptRepository;

    @Autowired
    private TestRunTestCaseService testRunTestCaseService;

    @Autowired
    private TopicFieldCommentRepository topicFieldCommentRepository;

    @Autowired
    private SystemParameterService systemParameterService;

    @Autowired
    private MediaService mediaService;

    @Autowired
    private TopicFieldRepository topicFieldRepository;

    /**
     * Name of the account whose system parameters (ftp_folder_path, ftp_host_url) are read for
     * every FTP path built in this class, whatever account the topic itself belongs to.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @Autowired
    private SprintService sprintService;

    @Autowired
    private TopicFieldScriptRepository topicFieldScriptRepository;

    @Autowired
    private TestResultStatusService testResultStatusService;

    @Autowired
    private AccountService accountService;
    
    @Autowired
    private MailingService mailingService;
    
    @Autowired
    private TopicFieldCommentNotificationService commentNotificationService;
        
     @Autowired
    private TopicCloneStatusRepository topicCloneStatusRepository;
     
     /**
      * Stores TopicBulkEditStatus rows, read and written only through saveTopicEditStatus and
      * getEditStatusById here.
      */
     @Autowired
    private TopicBulkEditStatusRepository topicEditStatusRepository;
     
     /**
      * Stores the progress rows of moveMutipleTopics, read back through getTopicMoveStatus.
      */
     @Autowired
    private TopicMoveStatusRepository topicMoveStatusRepository;
          
     @Autowired
    private TopicFieldPrivateUserRepository topicFieldPrivateUserRepository;
     
     /**
      * Writes the TOPIC_CLONE, TOPIC_MOVE_TO_FOLDER, TOPIC_MOVE_TO_PROJECT and TEST_SCRIPT_TYPE
      * history entries created in this class.
      */
     @Autowired
     private TopicFieldHistoyService topicFieldHistoryService;

    @Autowired
    private TopicFolderService topicFolderService;


    /**
     * Returns one page of topics in the given folders whose key, title, topic type name or user
     * full name matches the search text, leaving out topics whose type carries the SUB_ pattern.
     */
    @Override
     public List<Topic> getAllPerPageAndKeyword(int selectedPage, int limit, String search, List<UUID> topicFolders, String topicCategory, TopicOrder order) {
        // Default page order is order ascending, then version ascending; selectedPage is
        // zero-based as PageRequest.of requires.
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
         // Backlog lists show the highest order first, so the default is flipped for that category
         // name (case-insensitive).
         if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
        // An explicit TopicOrder replaces the category default; a direction other than ASC or DESC
        // leaves the page order as chosen above.
        if (order != null) {
            switch (order.getOrderDirection().toUpperCase()) {
                case "DESC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
                    break;
                case "ASC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
                    break;
                default:
                    break;
            }
        }
        // Each criterion carries the raw search text; how "like" and the other operation names
        // match is decided inside TopicSpecification.
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        // This criterion is given the TITLE_FIELD type name rather than the search text, and it is
        // AND-ed with the title criterion so the title match is tied to values of the title field.
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        // Passes "SUB_" to the notlikeTopicTypeCategory criterion, the same pattern
        // getTopicByTopicFolderAndOrder uses as "%SUB_%" in a NotLike query, so sub-topics stay
        // out of top-level lists.
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or((specLikeTitle.and(specLikeTopicFieldValueTitle))).or(specLikeTopicTypeName).or(specLikeUserFullName));
        // Specification.where(null) adds no restriction, and OR-ing specs onto it yields just
        // those specs; with an empty folder list the query is therefore not limited to any folder.
        Specification<Topic> folderSpec = Specification.where(null);
        // Folder criteria are OR-ed: a topic in any of the listed folders qualifies. Example:
        // folders [F1, F2] give folder = F1 OR folder = F2.
        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId));
            folderSpec = folderSpec.or(specEqualFolder);
        }
        // Folder, column and sub-topic filters are AND-ed; only the content of the requested page
        // is returned, not the total.
        return topicRepository.findAll(Specification.where(folderSpec.and(columnsSpec).and(specNotLikeTopicTypeCategory)), pagingResult).getContent();
    }

    /**
     * Counts with the same search criteria as getAllPerPageAndKeyword, but loads every matching
     * topic and filters in memory for privacy, so the cost grows with the number of matches.
     */
    @Override
    public int countAllByKeyword(String search, List<UUID> topicFolders, User connectedUser) {
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle.and(specLikeTopicFieldValueTitle)).or(specLikeTopicTypeName).or(specLikeUserFullName));
        Specification<Topic> folderSpec = Specification.where(null);

        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId));
            folderSpec = folderSpec.or(specEqualFolder);
        };
        
        // A topic is counted when it has no private users at all, or when isPrivateFor accepts the
        // connected user. Example: a topic restricted to users U1 and U2 is counted for U1 only if
        // isPrivateFor(U1) returns true.
        return   (int) topicRepository.findAll(Specification.where(folderSpec.and(columnsSpec).and(specNotLikeTopicTypeCategory))).stream().filter(item -> item.getTopicPrivateUsers().isEmpty() || item.isPrivateFor(connectedUser)).count();
    }

    /**
     * Returns one page of the latest versions of non-sub topics in the given folders, with no
     * keyword filter; the page order follows the same rules as getAllPerPageAndKeyword.
     */
    @Override
    public List<Topic> getAllPerPage(int selectedPage, int limit, List<UUID> topicFolders, String topicCategory, TopicOrder order) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order", "version"));
        if (order != null) {
            switch (order.getOrderDirection().toUpperCase()) {
                case "DESC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order", "version"));
                    break;
                case "ASC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order", "version"));
                    break;
                default:
                    break;
            }
        }          
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        // Keeps only rows flagged as the last version, so each key appears once even when
        // incrementVersion has produced several rows for it.
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
       
        Specification<Topic> folderSpec = Specification.where(null);
        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);
        };

        // Folder, sub-topic and last-version filters are all AND-ed.
        return topicRepository.findAll(Specification.where(folderSpec.and(specNotLikeTopicTypeCategory).and(specIsLastVersion)), pagingResult).getContent();
    }

    /**
     * Counts the topics getAllPerPage lists, loading them all and applying the same in-memory
     * privacy filter as countAllByKeyword.
     */
    @Override
    public int countAll(List<UUID> topicFolders, User connectedUser) {
        Specification<Topic> folderSpec = Specification.where(null);
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);
        };
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        return  (int)  topicRepository.findAll(Specification.where(folderSpec.and(specNotLikeTopicTypeCategory).and(specIsLastVersion))).stream().filter(item -> item.getTopicPrivateUsers().isEmpty() || item.isPrivateFor(connectedUser)).count();
    }

    /**
     * Returns every value row of one field on one topic; multi-valued fields give several rows.
     */
    @Override
    public List<TopicFieldValue> getFieldValues(Topic topic, TopicField field) {
        return topicFieldValueRepository.findAllByTopicIdAndTopicFieldId(topic.getId(), field.getId());
    }

    @Override
    public TopicFieldValue saveFieldValue(TopicFieldValue fieldValue) {
        return topicFieldValueRepository.save(fieldValue);
    }

    /**
     * Returns the highest order among topics of the folder that have no parent topic, or 0 for an
     * empty folder, so callers adding 1 give the first topic order 1.
     */
    @Override
    public int getLastTopicOrderByParentTopicFolder(TopicFolder topicFolder) {
        // The repository query runs twice when a topic exists: once for the null test and once to
        // read its order.
        return topicRepository.findTopByFolderIdAndParentTopicIdIsNullOrderByOrderDesc(topicFolder.getId()) != null
                ? topicRepository.findTopByFolderIdAndParentTopicIdIsNullOrderByOrderDesc(topicFolder.getId()).getOrder()
                : 0;
    }

    /**
     * Builds the next key "<project key>-<category prefix><number>" for a new top-level topic of
     * the category in the project.
     */
    @Override
    public String generateTopicKey(Project project, TopicCategory topicCategory, String categoryName) {
        // Takes the most recently created version-1, parent-less topic of this category and
        // project as the last key; "0" stands in when there is none.
        String lastTopicKey = topicRepository.findTopByTopicCategoryIdAndProjectIdAndParentTopicIdAndVersionOrderByCreatedAtDesc(topicCategory.getId(), project.getId(), null, 1) != null
                ? topicRepository.findTopByTopicCategoryIdAndProjectIdAndParentTopicIdAndVersionOrderByCreatedAtDesc(topicCategory.getId(), project.getId(), null, 1).getKey()
                : "0";

        String keyPrefix = "";
        // Maps the category name, case-insensitively, to its two-letter prefix: REQUIREMENT to RQ,
        // TEST_CASE to TC, BACKLOG to TK and TEST_RUN to TR.
        switch (categoryName.toUpperCase()) {
        case "REQUIREMENT":
            keyPrefix = "RQ";
            break;
        case "TEST_CASE":
            keyPrefix = "TC";
            break;
        case "BACKLOG":
            keyPrefix = "TK";
            break;
        case "TEST_RUN":
            keyPrefix = "TR";
            break;
        // Any other category name keeps an empty prefix, giving keys such as "ABC-7".
        default:
            break;
        }

        // The full prefix includes the project key and a dash, so the replace below strips
        // "ABC-TC" as a whole from a key like "ABC-TC41".
        keyPrefix = project.getProjectKey() + "-" + keyPrefix;
        // The counter is the last key with the prefix removed, plus one. With project key "ABC", a
        // last test case key "ABC-TC41" gives "ABC-TC42", and with no earlier topic "0" gives
        // "ABC-TC1". A last key that still holds other characters after the prefix is removed
        // makes parseInt throw NumberFormatException. A topic moved in from another project keeps
        // its creation date, so the number may already be held; it then goes up to the first free one.
        int topicKeyCounter = Integer.parseInt(lastTopicKey.replace(keyPrefix, "")) + 1;
        while (topicRepository.findTopByKeyAndProjectIdOrderByVersionDesc(keyPrefix + topicKeyCounter, project.getId()) != null) {
            topicKeyCounter++;
        }
        return keyPrefix + topicKeyCounter;
    }

    /**
     * Builds the next sub-topic key "<project key>-ST<number>" from the most recently created
     * topic in the project that has a parent. Example: last "ABC-ST7" gives "ABC-ST8", none gives
     * "ABC-ST1"; the topicCategory argument is not read.
     */
    @Override
    public String generateSubTopicKey(Project project, TopicCategory topicCategory) {
        String lastTopicKey = topicRepository.findTopByProjectIdAndParentTopicIdNotNullOrderByCreatedAtDesc(project.getId()) != null
                ? topicRepository.findTopByProjectIdAndParentTopicIdNotNullOrderByCreatedAtDesc(project.getId()).getKey()
                : "0";
        String keyPrefix = project.getProjectKey() + "-" + "ST";
        int topicKeyCounter = Integer.parseInt(lastTopicKey.replace(keyPrefix, "")) + 1;
        return keyPrefix + topicKeyCounter;
    }

    /**
     * saveAndFlush writes the row at once, so repository queries run right after, such as the
     * order lookups in moveTopicToNewFolder, see the change.
     */
    @Override
    public Topic save(Topic topic) {
        System.out.println("saving ... ");
        return topicRepository.saveAndFlush(topic);
    }

    /**
     * Returns null rather than throwing when no topic has the id.
     */
    @Override
    public Topic get(UUID topicId) {
        return topicRepository.findById(topicId).orElse(null);
    }

    /**
     * Deletes every version sharing the topic's key in its account, together with test script
     * data, test run links, media files and sprint history of each version.
     */
    @Override
    public void delete(Topic topic, String topicCategory) throws IOException {
        // Versions come newest first; all of them are removed, not only the passed instance.
        List<Topic> topicVersions = getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName());
		for (Topic topicItem : topicVersions) {
			// Test run step records that point at a script step are deleted before the script
			// itself, so no run step is left referring to a removed step.
			TopicTestScript topicTestScript = topicTestScriptService.getTestScriptByTopic(topicItem);
			if (topicTestScript != null) {
				topicTestScript.getTopicTestScriptSteps().forEach(step -> {
					List<TestRunTestCaseStep> trTcSteps = testRunTestCaseService
							.getAllTestRunTestCaseStepsByTestCaseStep(step);
					if (!trTcSteps.isEmpty()) {
						trTcSteps.forEach(st -> testRunTestCaseService.deleteTestRunTestCaseStep(st));
					}
				});
				topicTestScriptService.delete(topicTestScript);
			}
			// The three test run clean-ups run only when the passed category name equals the
			// topic's category name, ignoring case.
			if (topic.getTopicCategory().getName().equalsIgnoreCase(topicCategory)) {
				testRunTestCaseService.getTestRunTestCasesByTestCase(topicItem)
						.forEach(trTc -> testRunTestCaseService.delete(trTc));
			}
			if (topic.getTopicCategory().getName().equalsIgnoreCase(topicCategory)) {
				testRunTestCaseService.getByTestRun(topicItem).forEach(trTc -> testRunTestCaseService.delete(trTc));
			}
			if (topic.getTopicCategory().getName().equalsIgnoreCase(topicCategory)) {
				List<TestRunTestCaseStepTicket> linkedTickets = testRunTestCaseService
						.getTestRunTestCaseListByLinkedTicket(topicItem);
				for (TestRunTestCaseStepTicket linkedTicket : linkedTickets) {
					testRunTestCaseService.unlinkTestRunTestCaseStepTicket(linkedTicket);
				}
			}
			// Media entities are collected before the links are removed, because
			// removeAllTopicMedias empties the list this stream reads.
			List<Media> mediasToDelete = topicItem.getTopicMedias().stream().map(m -> m.getMedia())
					.collect(Collectors.toList());
			// Links to media and history rows are dropped and saved first, so those child rows are
			// gone before the Media rows and the topic row are deleted.
			topicItem.removeAllTopicMedias();
			topicItem.removeAllTopicFieldHistos();
			topicRepository.save(topicItem);
			// Removes the files from FTP and the Media rows, now that no TopicMedia of this
			// version refers to them.
			deleteMedias(mediasToDelete, topicItem);
			// Sprint history of the version is cleared before the topic row itself is deleted.
			sprintService.deleteSprintHistorizationByTopic(topicItem);
			topicRepository.delete(topicItem);
		}
    }

    /**
     * Deletes each media's file from FTP and then its Media row, using one FTP connection for the
     * whole list.
     */
    @Override
    public void deleteMedias(List<Media> mediasToDelete, Topic topic) throws IOException {
        // Files live at <ftp_folder_path>/attachments/<account id>/topic/<topic id>/<media
        // id><extension>; with folder path "/data" a PDF becomes
        // "/data/attachments/A/topic/T/M.pdf".
        String workingDir = systemParameterService.getByNameAndAccountName("ftp_folder_path", this.defaultAccountName).getValue()
                + "/attachments/" + topic.getAccount().getId() + "/topic/";
        FTPClient ftpClient = mediaService.connectFtpClient();
        for (Media media : mediasToDelete) {
            mediaService.deleteFileOnFTP(ftpClient, workingDir + topic.getId().toString() + "/" + media.getId() + media.getExtension());
            mediaService.deleteMedia(media.getId());
        }
        // The connection is closed only after the loop; an exception from a deletion leaves it
        // open.
        mediaService.disconnectFtpClient(ftpClient);
    }


    /**
     * Returns topics of the same folder whose order is greater than the given topic's, ascending;
     * reorderTopicsAfterDelete uses it to close the gap a moved topic leaves.
     */
    @Override
    public List<Topic> getTopicsUnderParentAfterSelected(Topic topic) {
        return topicRepository.findAllByFolderIdAndOrderGreaterThanOrderByOrderAsc(topic.getFolder().getId(), topic.getOrder());
    }

    /**
     * Returns topics of the same folder whose order is smaller than the given topic's, ascending.
     */
    @Override
    public List<Topic> getTopicsBeforeSelected(Topic topic) {
       return topicRepository.findAllByFolderIdAndOrderLessThanOrderByOrderAsc(topic.getFolder().getId(), topic.getOrder());
    }

    /**
     * Returns the topics that lie between two positions in the folder. Moving down from order 2 to
     * after 5 gives orders 3, 4 and 5 (upper bound included); moving up from 5 to after 2 gives 3
     * and 4 (both bounds excluded).
     */
    @Override
    public List<Topic> getTopicsBetweenSelected(Topic topic, Topic afterTopic) {
        if(topic.getOrder() < afterTopic.getOrder()) return topicRepository.findAllByFolderIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(topic.getFolder().getId(), topic.getOrder(), afterTopic.getOrder());
        return topicRepository.findAllByFolderIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(topic.getFolder().getId(), afterTopic.getOrder(), topic.getOrder());
    }

    /**
     * Turns the passed, loaded topic into a new row holding the next version number, copying its
     * values, links, sub-topics, selected users, media links, comments and scripts, and for test
     * cases a new copy of the test script.
     */
    @Override
    @Transactional
    public Topic incrementVersion(Topic topic) {
    	// The next number comes from the highest version stored for this key in the project, not
    	// from the passed instance. Example: stored versions 1 to 3 give version 4.
    	int lastVersion = topicRepository.findTopByKeyAndProjectIdOrderByVersionDesc(topic.getKey(), topic.getProject().getId()).getVersion();
    	TopicTestScript testScript = null;
    	// The script is read and detached before the topic, so it can be inserted again later as a
    	// new row bound to the new version.
    	if(topic.getTopicCategory().getName().equalsIgnoreCase("TEST_CASE")) {
    		testScript = this.topicTestScriptService.getTestScriptByTopic(topic);
    		
    		if(testScript != null) {
    			topicTestScriptRepository.detachTopicTestScript(testScript);
    	    	testScript.setId(null);
    			
    		}
    	}
    	// Detaching and clearing ids makes the following save insert new rows instead of updating
    	// the existing version.
    	topicRepository.detachTopic(topic);
        topic.setId(null);
        // Every child has its id cleared and is pointed back at this instance, so each is inserted
        // as a copy owned by the new version.
        topic.getTopicValues().forEach(i -> {i.setId(null); i.setTopic(topic);});
        topic.getTopicTopicLinksForLinked().forEach(i -> {i.setId(null); i.setTopicLinked(topic);});
        topic.getTopicTopicLinksForLinker().forEach(i -> {i.setId(null); i.setTopicLinker(topic);});
        topic.getJiraLinks().forEach(i -> {i.setId(null); i.setTopicLinker(topic);});
        // Sub-topics are copied together with their own values and selected users, each
        // re-parented to the new version.
        topic.getSubTopics().forEach(st ->{
        	st.setId(null); 
        	st.setParentTopic(topic);
	          st.getTopicValues().forEach(v -> {
	              v.setId(null);
	              v.setTopic(st);
	          });
	          
	          st.getTopicSelectedUsers().forEach(u -> {
	              u.setId(null);
	              u.setTopic(st);
	          });
	    });
        topic.getTopicSelectedUsers().forEach(i -> {i.setId(null); i.setTopic(topic);});
        topic.getTopicMedias().forEach(i -> {i.setId(null); i.setTopic(topic);});
        topic.getTopicComments().forEach(i -> {i.setId(null); i.setTopic(topic);});
        topic.getTopicScripts().forEach(i -> {i.setId(null); i.setTopic(topic);});
        // The new row is marked as last version with lastVersion + 1.
        topic.setLastVersion(true);
        topic.setVersion(lastVersion+1);
        // The topic is saved before the script so the script can refer to the new row.
        topicRepository.save(topic);
        // Script steps get new ids and point at the reused script object, so the script and all
        // its steps are inserted as copies.
        if(testScript != null) {
        	testScript.setTopic(topic);
        	for(TopicTestScriptStep step : testScript.getTopicTestScriptSteps()) {
        		step.setId(null);
        		step.setTopicTestScript(testScript);
        	}
        	topicTestScriptRepository.save(testScript);
        }
        return topic;
    }

    /**
     * Returns the selected-user rows of one field on one topic.
     */
    @Override
    public List<TopicFieldUser> getTopicFieldSelectedUsers(Topic topic, TopicField field) {
        return topicFieldUserRepository.findByTopicIdAndTopicFieldId(topic.getId(), field.getId());
    }

    /**
     * Looks up exactly one row by key, version number and account name; findOne expects at most
     * one match.
     */
    @Override
    public Topic getByKeyAndVersionAndAccountName(String key,int version, String accountName) {
        TopicSpecification specEqualKey = new TopicSpecification(new SearchCriteria("key", "equal", key, true, "key"));
        TopicSpecification specEqualVersion = new TopicSpecification(new SearchCriteria("version", "equal", version, true, "key"));
        TopicSpecification specEqualAccount = new TopicSpecification(new SearchCriteria("account", "equalAccount", accountName, true, "key"));
        return topicRepository.findOne(Specification.where(specEqualAccount.and(specEqualKey).and(specEqualVersion)));
    }

    /**
     * A null argument is ignored rather than passed to the repository.
     */
    @Override
    public void deleteTopicFieldValue(TopicFieldValue value) {
        if (value != null) topicFieldValueRepository.delete(value);
    }

    @Override
    public void deleteTopicSelectedUser(TopicFieldUser user) {
        if (user != null) topicFieldUserRepository.delete(user);
    }

    @Override
    public List<TopicFieldUser> getFieldUsers(UUID topicId, UUID topicFieldId) {
        return topicFieldUserRepository.findByTopicIdAndTopicFieldId(topicId, topicFieldId);
    }

    @Override
    public List<TopicFieldValue> getFieldValues(UUID topicId, UUID topicFieldId) {        
        return topicFieldValueRepository.findAllByTopicIdAndTopicFieldId(topicId, topicFieldId);
    }

    /**
     * Returns the single value row of one field on a topic; the rich-text patching code reads
     * field values through this method.
     */
    @Override
    public TopicFieldValue getFieldValueStr(UUID topicId, UUID fieldId) {
         return topicFieldValueRepository.findOneByTopicIdAndTopicFieldId(topicId, fieldId);
    }

    /**
     * Returns every version of a key in an account, newest version first; delete and
     * moveMutipleTopics act on all of them.
     */
    @Override
    public List<Topic> getListByKeyAndAccountName(String key, String accountName) {
        TopicSpecification specEqualKey = new TopicSpecification(new SearchCriteria("key", "equal", key, false, ""));
        TopicSpecification specEqualAccount = new TopicSpecification(new SearchCriteria("account", "equalAccount", accountName, false, ""));
        return topicRepository.findAll(Specification.where(specEqualAccount.and(specEqualKey)), Sort.by(Direction.DESC, "version")   );
    }

    
	  /**
	   * Returns the highest order among the direct children of the topic, or 0 when it has none,
	   * so a new sub-topic can take that value plus 1.
	   */
	  @Override public int getLastTopicOrderByParentTopic(Topic topic) { return
	  topicRepository.findTopByParentTopicIdOrderByOrderDesc(topic.getId()) !=
	  null ?
	  topicRepository.findTopByParentTopicIdOrderByOrderDesc(topic.getId())
	  .getOrder() : 0; }
	 
    /**
     * Returns one page of the topic's sub-topics whose key, type name or user full name matches
     * the search text, ordered by order then version ascending.
     */
    @Override
    public List<Topic> getAllSubTopicsPerPageAndKeyword(int selectedPage, int limit, String search, Topic topic) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTopicTypeName).or(specLikeUserFullName));
        TopicSpecification specEqualTopic = new TopicSpecification(new SearchCriteria("topic", "equalTopic", topic.getId()));
        return topicRepository.findAll(Specification.where(specEqualTopic.and(columnsSpec)), pagingResult).getContent();
    }

    /**
     * Counts what getAllSubTopicsPerPageAndKeyword lists, using a database count instead of
     * loading rows.
     */
    @Override
    public int countAllSubTopicsByKeyword(String search, Topic topic) {
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTopicTypeName).or(specLikeUserFullName));
        TopicSpecification specEqualTopic = new TopicSpecification(new SearchCriteria("topic", "equalTopic", topic.getId(), true, "key"));
        return (int) topicRepository.count(Specification.where(specEqualTopic.and(columnsSpec)));
    }

    /**
     * Counts all direct sub-topics of the parent without any keyword filter.
     */
    @Override
    public int countAllSubTopics(Topic parent) {
        TopicSpecification specEqualTopic = new TopicSpecification(new SearchCriteria("topic", "equalTopic", parent.getId(), true, "key"));
        return (int) topicRepository.count(Specification.where(specEqualTopic));
    }

    /**
     * Returns one page of the parent's sub-topics, ordered by order then version ascending.
     */
    @Override
    public List<Topic> getAllSubTopicsPerPage(int selectedPage, int limit, Topic parent) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
        TopicSpecification specEqualTopic = new TopicSpecification(new SearchCriteria("topic", "equalTopic", parent.getId(), true, "key"));
        return topicRepository.findAll(Specification.where(specEqualTopic), pagingResult).getContent();
    }

    /**
     * Creates the link between a topic and an already created Media row; isVisible false is used
     * for files embedded in rich-text fields and test steps.
     */
    @Override
    public TopicMedia addAttachment(Media createdMedia, Topic topic, User connectedUser, boolean isVisible) {
        return topicMediaRepository.save(new TopicMedia(topic, createdMedia, connectedUser, isVisible));
    }

    /**
     * Returns visible attachments only, newest first.
     */
    @Override
    public List<TopicMedia> getAttachmentsByTopicPerPage(int selectedPage, int limit, Topic topic) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "createdAt"));
        return topicMediaRepository.findAllByTopicIdAndIsVisible(topic.getId(), true, pagingResult).getContent();
    }

    /**
     * Loads every link row of the topic and returns their number.
     */
    @Override
    public int countAllAttachments(Topic topic) {
        return topicMediaRepository.findAllByTopicId(topic.getId()).size();
    }

    @Override
    public TopicMedia getTopicMedia(UUID id) {
        return topicMediaRepository.findById(id).orElse(null);
    }

    /**
     * Deletes only the link row; the Media row and its FTP file are left untouched here.
     */
    @Override
    public void deleteTopicMedia(TopicMedia topicMedia) {
        topicMediaRepository.deleteById(topicMedia.getId());
    }

    @Override
    public TopicMedia getTopicMediaByMediaId(UUID id) {
        return topicMediaRepository.findByMediaId(id);
    }

    /**
     * Returns the sub-topics of the same parent placed after the given one, in ascending order.
     */
    @Override
    public List<Topic> getSubTopicsInTopicAfterSelected(Topic subTopic) {
        return topicRepository.findAllByParentTopicIdAndOrderGreaterThanOrderByOrderAsc(subTopic.getParentTopic().getId(), subTopic.getOrder());
    }

    /**
     * Counts latest versions of non-sub topics in one project and category, matching by category
     * id.
     */
    @Override
    public int countAllTopicsByProjectAndCategory(Project project, TopicCategory category) {
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("projectId", "equalProject", project.getId(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("topicCategoryId", "equalTopicCategory", category.getId(), true, "key"));
        return (int) topicRepository.count(Specification.where(specEqualTopicCategory.and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specEqualProject)));
    }

    /**
     * Returns one page of visible attachments of the topic whose file name or creator full name
     * matches the search text, newest first.
     */
    @Override
    public List<TopicMedia> getAttachmentsByTopicAndKeywordPerPage(int selectedPage, int limit, Topic topic, String search) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "createdAt"));
        TopicMediaSpecification specEqualTopic = new TopicMediaSpecification(new SearchCriteria("topicId", "EqualTopic", topic.getId()));
        TopicMediaSpecification specLikeCreatorFullName = new TopicMediaSpecification(new SearchCriteria("creatorFullName", "creatorFullName", search));
        TopicMediaSpecification specIsVisible = new TopicMediaSpecification(new SearchCriteria("isVisible", "isVisible", Boolean.TRUE));
        TopicMediaSpecification specLikeFileName = new TopicMediaSpecification(new SearchCriteria("mediaFileName", "mediaFileName", search));
        // The name and creator criteria are OR-ed and the result is AND-ed with the topic and
        // visibility criteria.
        return topicMediaRepository.findAll(Specification.where(specLikeFileName.or(specLikeCreatorFullName).and(specEqualTopic).and(specIsVisible)), pagingResult).getContent();
    }

    @Override
    public int countAllAttachmentsByKeyword(Topic topic, String search) {
        TopicMediaSpecification specEqualTopic = new TopicMediaSpecification(new SearchCriteria("topicId", "equalTopic", topic.getId()));
        TopicMediaSpecification specLikeCreatorFullName = new TopicMediaSpecification(new SearchCriteria("creatorFullName", "creatorFullName", search));
        TopicMediaSpecification specIsVisible = new TopicMediaSpecification(new SearchCriteria("isVisible", "isVisible", true));
        TopicMediaSpecification specLikeFileName = new TopicMediaSpecification(new SearchCriteria("mediaFileName", "mediaFileName", search));
        return (int) topicMediaRepository.count(Specification.where(specLikeFileName.or(specLikeCreatorFullName).and(specEqualTopic).and(specIsVisible)));
    }

    /**
     * Finds the row flagged as last version for the topic's key; no project or account criterion
     * is added.
     */
    @Override
    public Topic getlastVersionIncremented(Topic topic) {
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "equal", topic.getKey(), true, "key"));
        return topicRepository.findOne(Specification.where(specIsLastVersion.and(specLikeKey)));
    }

    /**
     * Folder-scoped listing for the sprint screens: besides the keyword and sub-topic filters,
     * keeps only topics that are, or are not, linked to a completed sprint depending on the flag.
     */
    @Override
    public List<Topic> getAllPerPageAndKeywordForSprintList(int selectedPage, int limit, String search, List<UUID> folderIds, boolean isLinkedToCompletedSprint, String topicCategory) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle.and(specLikeTopicFieldValueTitle)).or(specLikeTopicTypeName).or(specLikeUserFullName));
        Specification<Topic> folderSpec = Specification.where(null);
        // The same string is used as the criterion key and operation, so one of two named filters
        // is chosen: isLinkedToCompletedSprint when the flag is true, isNotLinkedToCompletedSprint
        // otherwise.
        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specIsNotLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        for (UUID folderId : folderIds) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId));
            folderSpec = folderSpec.or(specEqualFolder);
        };
        return topicRepository.findAll(Specification.where(folderSpec.and(columnsSpec).and(specNotLikeTopicTypeCategory).and(specIsNotLinkedToCompletedSprint)), pagingResult).getContent();
    }

    /**
     * Counts the sprint-list matches by loading them all and taking the list size; no privacy
     * filter is applied here.
     */
    @Override
    public int countAllByKeywordForSprintList(String search, List<UUID> topicFolders, boolean isLinkedToCompletedSprint) {
         TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle).and(specLikeTopicFieldValueTitle).or(specLikeTopicTypeName).or(specLikeUserFullName));

        Specification<Topic> folderSpec = Specification.where(null);
        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);
        };

        return topicRepository.findAll(Specification.where(folderSpec.and(columnsSpec).and(specLinkedToCompletedSprint).and(specNotLikeTopicTypeCategory))).size();
    }

    /**
     * Lists the latest versions in the folders with the sprint-link filter and no keyword;
     * ordering follows the backlog rule used above.
     */
    @Override
    public List<Topic> getAllPerPageForSprintList(int selectedPage, int limit, List<UUID> topicFolders, boolean isLinkedToCompletedSprint, String topicCategory) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specIsLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        Specification<Topic> folderSpec = Specification.where(null);
        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);
        };
        return topicRepository.findAll(Specification.where(folderSpec.and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specIsLinkedToCompletedSprint)), pagingResult).getContent();
    }

    /**
     * Database count matching getAllPerPageForSprintList's criteria.
     */
    @Override
    public int countAllForSprintList(List<UUID> folderIds, boolean isLinkedToCompletedSprint) {
        Specification<Topic> folderSpec = Specification.where(null);
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specIsLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        for (UUID folderId : folderIds) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);
        };
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        return (int) topicRepository.count(Specification.where(folderSpec.and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specIsLinkedToCompletedSprint)));
    }

    /**
     * Folder-scoped listing of topics that match the keyword and are not in any sprint, leaving
     * out sub-topics.
     */
    @Override
    public List<Topic> getAllPerPageAndKeywordNotInSprint(int selectedPage, int limit, String search, List<UUID> folderIds, String topicCategory) {
         Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
         if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle).and(specLikeTopicFieldValueTitle).or(specLikeTopicTypeName).or(specLikeUserFullName));
        Specification<Topic> folderSpec = Specification.where(null);
        // The notInSprint criterion takes no value; an empty string is passed only to fill the
        // SearchCriteria argument.
        TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));
        for (UUID folderId : folderIds) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId));
            folderSpec = folderSpec.or(specEqualFolder);
        };
        return topicRepository.findAll(Specification.where(folderSpec.and(columnsSpec).and(specNotLikeTopicTypeCategory).and(specNotInSprint)), pagingResult).getContent();
    }

    /**
     * Counts the keyword matches not in a sprint by loading them all and taking the list size.
     */
    @Override
    public int countAllByKeywordNotInSprint(String search, List<UUID> topicFolders) {
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
       TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));

        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle).and(specLikeTopicFieldValueTitle).or(specLikeTopicTypeName).or(specLikeUserFullName));
        Specification<Topic> folderSpec = Specification.where(null);
        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);
        };
        return topicRepository.findAll(Specification.where(folderSpec.and(columnsSpec).and(specNotInSprint).and(specNotLikeTopicTypeCategory))).size();
    }

    /**
     * Lists the latest versions in the folders that are not in any sprint, without a keyword
     * filter.
     */
    @Override
    public List<Topic> getAllPerPageNotInSprintForSprintList(int selectedPage, int limit, List<UUID> topicFolders, String topicCategory) {
       Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
       if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));

        TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));
        Specification<Topic> folderSpec = Specification.where(null);
        for (UUID folderId : topicFolders) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);
        };

        return topicRepository.findAll(Specification.where(folderSpec.and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specNotInSprint)), pagingResult).getContent();
    }

    /**
     * Database count matching getAllPerPageNotInSprintForSprintList's criteria.
     */
    @Override
    public int countAllNotInSprint(List<UUID> folderIds) {
        Specification<Topic> folderSpec = Specification.where(null);
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        
        TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));

        for (UUID folderId : folderIds) {
            TopicSpecification specEqualFolder = new TopicSpecification(new SearchCriteria("folder", "equalFolder", folderId, true, "key"));
            folderSpec = folderSpec.or(specEqualFolder);

        };
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        return (int) topicRepository.count(Specification.where(folderSpec.and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specNotInSprint)));
    }

    /**
     * Returns every topic whose folder belongs to a project of the account.
     */
    @Override
    public List<Topic> getAllInAccount(Account account) {
        return topicRepository.findAllByFolderProjectAccountId(account.getId());
    }

    /**
     * Returns all comments of one comment field on a topic.
     */
    @Override
    public List<TopicFieldComment> getTopicFieldComments(Topic topic, TopicField mandatoryField) {
        return topicFieldCommentRepository.findByTopicIdAndTopicFieldId(topic.getId(), mandatoryField.getId());
    }

    @Override
    public TopicFieldComment getTopicFieldComment(UUID id) {
        return topicFieldCommentRepository.findById(id).orElse(null);
    }

    /**
     * Saves the comment twice: the first save produces the generated id, from which the link id is
     * derived and stored by the second save.
     */
    @Override
    public TopicFieldComment addTopicComment(TopicFieldComment topicFieldComment, String topicCategoryName) throws IOException, TemplateException, URISyntaxException {
      TopicFieldComment newTopicFieldComment = topicFieldCommentRepository.save(topicFieldComment);
		newTopicFieldComment.setLinkId(this.generateLinkId(newTopicFieldComment.getId()));
		return topicFieldCommentRepository.save(newTopicFieldComment);
    }
    
	/**
	 * Derives a numeric string from the id's hash code. A negative hash such as -123456 has its
	 * minus sign replaced by a random digit from 1 to 9, for example "7123456", so the result
	 * never starts with "-" or "0".
	 */
	private String generateLinkId(UUID id) {
		String linkId = "" + id.hashCode();
		if (linkId.startsWith("-")) {
			// Math.random() * 9 + 1 lies in [1, 10), and the cast truncates it to a digit from 1
			// to 9.
			int randomInt = (int) (Math.random() * 9 + 1);
			linkId = linkId.replace("-", "" + randomInt);
		}
		return linkId;
	}

    /**
     * Sends the comment notification mail and records the notification, but only when the comment
     * names at least one user to notify.
     */
    @Override
	public void notifyTopicCommentUsers(TopicFieldComment topicFieldComment, String topicCategoryName)
			throws IOException, TemplateException, URISyntaxException {
		// notify the linked topic users
		if (!topicFieldComment.getNotifiedUsers().isEmpty()) {
			// The mail carries the topic's title field value, read through getTitle, and the
			// category name given by the caller.
			mailingService.sendNotificationMailForComment(topicFieldComment, getTitle(topicFieldComment.getTopic()),
					topicCategoryName);
			commentNotificationService.saveNotification(topicFieldComment);
		}
	}

    /**
     * Saves the comment as given, without touching its link id.
     */
    @Override
    public void saveTopicComment(TopicFieldComment topicFieldComment) {
        topicFieldCommentRepository.save(topicFieldComment);
    }

    @Override
    public void deleteComment(TopicFieldComment topicFieldComment) {
        this.topicFieldCommentRepository.delete(topicFieldComment);
    }

    /**
     * Counts the comments of one comment field on a topic in the database.
     */
    @Override
    public int countAllTopicCommentField(Topic linkedTopic, TopicField topicCommentField) {
        return topicFieldCommentRepository.countByTopicIdAndTopicFieldId(linkedTopic.getId(), topicCommentField.getId());
    }

    /**
     * Returns one page of a field's comments, newest first.
     */
    @Override
    public List<TopicFieldComment> getTopicFieldCommentsPerPage(Topic linkedTopic, TopicField topicCommentField, int selectedPage, int limit) {
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "createdAt"));
        return topicFieldCommentRepository.findAllByTopicIdAndTopicFieldId(linkedTopic.getId(), topicCommentField.getId(), pagingResult).getContent();
    }

     /**
      * Returns the status list value of the first value row found whose field type is STATUS_LIST,
      * or null when the topic has none; with several such rows, findAny may return any of them.
      */
     @Override
     public TopicFieldStatusListValue getTopicFieldStatusValue(Topic topic) {
         return topicFieldValueRepository.findAllByTopicId(topic.getId()).stream()
                 .filter(item -> item.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.STATUS_LIST.name()))
                 .map(item -> item.getTopicFieldStatusListValue())
                 .findAny().orElse(null);

     }

    /**
     * Counts value rows set to one list option, limited to a category, a project and a set of
     * topic types, and further limited by sprint or by a date range.
     */
    @Override
    public int countTopicFieldListValue(UUID topicFieldListValue, UUID topicCategoryId, UUID projectId, List<UUID> topicTypeIds, Timestamp criteriaStartDate, Timestamp criteriaEndDate, String dateReference, Sprint sprint, String intervalReference) {
        TopicFieldValueSpecification specEqualTopicFieldListValue = new TopicFieldValueSpecification(new SearchCriteria("hasTopicFieldListValue", "hasTopicFieldListValue", topicFieldListValue));
        TopicFieldValueSpecification specEqualTopicCategory = new TopicFieldValueSpecification(new SearchCriteria("equalTopicCategory", "equalTopicCategory", topicCategoryId));
        TopicFieldValueSpecification specequalProject = new TopicFieldValueSpecification(new SearchCriteria("hasProject", "hasProject", projectId));
        TopicFieldValueSpecification specInTopicTypes = new TopicFieldValueSpecification(new SearchCriteria("inTopicTypes", "inTopicTypes", topicTypeIds));
        // When the interval is BY_SPRINT, only the sprint criterion is added and the dates are
        // ignored; sprint must then be non-null.
        if (intervalReference.equals(IntervalReferenceType.BY_SPRINT.name())) {
            TopicFieldValueSpecification specInSprint = new TopicFieldValueSpecification(new SearchCriteria("inSprint", "inSprint", sprint.getId()));
            return (int) topicFieldValueRepository.count(Specification.where(specEqualTopicFieldListValue.and(specEqualTopicCategory).and(specequalProject).and(specInTopicTypes).and(specInSprint)));
        } else if (criteriaStartDate != null && criteriaEndDate != null) {
            TopicFieldValueSpecification specStartDate;
            TopicFieldValueSpecification specEndDate;
            // dateReference CREATED_AT filters on the creation time; any other value filters on
            // the update time.
            if (dateReference.equals(ReferenceType.CREATED_AT.name())) {
                specStartDate = new TopicFieldValueSpecification(new SearchCriteria("createdAt", "afterDate", criteriaStartDate));
                specEndDate = new TopicFieldValueSpecification(new SearchCriteria("createdAt", "beforeDate", criteriaEndDate));
            } else {
                specStartDate = new TopicFieldValueSpecification(new SearchCriteria("updatedAt", "afterDate", criteriaStartDate));
                specEndDate = new TopicFieldValueSpecification(new SearchCriteria("updatedAt", "beforeDate", criteriaEndDate));
            }
            return (int) topicFieldValueRepository.count(Specification.where(specEqualTopicFieldListValue.and(specEqualTopicCategory).and(specStartDate).and(specEndDate).and(specequalProject).and(specInTopicTypes)));
        }
        // Neither a sprint nor a full date range: only list value, category, project and topic
        // types restrict the count.
        return (int) topicFieldValueRepository.count(Specification.where(specEqualTopicFieldListValue.and(specEqualTopicCategory).and(specequalProject).and(specInTopicTypes)));
    }

    /**
     * Counts topics in a category, project and set of types for the empty-value statistic, with
     * the same sprint and date-range choice as countTopicFieldListValue.
     */
    @Override
    public int countEmptyFieldListValue(UUID topicFieldId, UUID topicCategoryId, UUID projectId, List<UUID> topicTypeIds, Timestamp criteriaStartDate, Timestamp criteriaEndDate, String dateReference, Sprint sprint, String intervalReference) {
        TopicSpecification specHasTopicField = new TopicSpecification(new SearchCriteria("hasTopicField", "hasTopicField", topicFieldId));
        TopicSpecification specHasTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategory", "equalTopicCategory", topicCategoryId));
        TopicSpecification specHasProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", projectId));
        TopicSpecification specinTopicTypes = new TopicSpecification(new SearchCriteria("inTopicTypes", "inTopicTypes", topicTypeIds));
        if (intervalReference.equals(IntervalReferenceType.BY_SPRINT.name())) {
            TopicSpecification specInSprint = new TopicSpecification(new SearchCriteria("inSprint", "inSprint", sprint.getId()));
            return (int) topicRepository.count(Specification.where(specHasProject.and(specinTopicTypes).and(specHasTopicField).and(specHasTopicCategory).and(specInSprint)));
        } else if (criteriaStartDate != null && criteriaEndDate != null) {
            TopicSpecification specStartDate;
            TopicSpecification specEndDate;
            if (dateReference.equals(ReferenceType.CREATED_AT.name())) {
                specStartDate = new TopicSpecification(new SearchCriteria("createdAt", "afterDate", criteriaStartDate));
                specEndDate = new TopicSpecification(new SearchCriteria("createdAt", "beforeDate", criteriaEndDate));
            } else {
                specStartDate = new TopicSpecification(new SearchCriteria("updatedAt", "afterDate", criteriaStartDate));
                specEndDate = new TopicSpecification(new SearchCriteria("updatedAt", "beforeDate", criteriaEndDate));
            }
            return (int) topicRepository.count(Specification.where(specHasTopicCategory.and(specStartDate).and(specEndDate).and(specHasProject).and(specinTopicTypes)));
        }
        return (int) topicRepository.count(Specification.where(specHasTopicCategory.and(specHasProject).and(specinTopicTypes)));
    }

    /**
     * Same scheme as countTopicFieldListValue, counting value rows that hold one status list
     * option.
     */
    @Override
    public int countTopicFieldStatusListValue(UUID topicFieldStatusListValue, UUID topicCategoryId, UUID projectId, List<UUID> topicTypeIds, Timestamp criteriaStartDate, Timestamp criteriaEndDate, String dateReference, Sprint sprint, String intervalReference) {
        TopicFieldValueSpecification specEqualTopicStatusFieldListValue = new TopicFieldValueSpecification(new SearchCriteria("hasTopicFieldStatusListValue", "hasTopicFieldStatusListValue", topicFieldStatusListValue));
        TopicFieldValueSpecification specEqualTopicCategory = new TopicFieldValueSpecification(new SearchCriteria("equalTopicCategory", "equalTopicCategory", topicCategoryId));
        TopicFieldValueSpecification specequalProject = new TopicFieldValueSpecification(new SearchCriteria("hasProject", "hasProject", projectId));
        TopicFieldValueSpecification specInTopicTypes = new TopicFieldValueSpecification(new SearchCriteria("inTopicTypes", "inTopicTypes", topicTypeIds));
        
        if (intervalReference.equals(IntervalReferenceType.BY_SPRINT.name())) {
            TopicFieldValueSpecification specInSprint = new TopicFieldValueSpecification(new SearchCriteria("inSprint", "inSprint",  sprint.getId()));
            return (int) topicFieldValueRepository.count(Specification.where(specequalProject.and(specInTopicTypes).and(specEqualTopicCategory).and(specEqualTopicStatusFieldListValue).and(specInSprint)));
        } else if (criteriaStartDate != null && criteriaEndDate != null) {
            TopicFieldValueSpecification specStartDate;
            TopicFieldValueSpecification specEndDate;
            if (dateReference.equals(ReferenceType.CREATED_AT.name())) {
                specStartDate = new TopicFieldValueSpecification(new SearchCriteria("createdAt", "afterDate", criteriaStartDate));
                specEndDate = new TopicFieldValueSpecification(new SearchCriteria("createdAt", "beforeDate", criteriaEndDate));
            } else {
                specStartDate = new TopicFieldValueSpecification(new SearchCriteria("updatedAt", "afterDate", criteriaStartDate));
                specEndDate = new TopicFieldValueSpecification(new SearchCriteria("updatedAt", "beforeDate", criteriaEndDate));
            }
            return (int) topicFieldValueRepository.count(Specification.where(specEqualTopicStatusFieldListValue.and(specEqualTopicCategory).and(specStartDate).and(specEndDate).and(specequalProject).and(specInTopicTypes)));
        }
        return (int) topicFieldValueRepository.count(Specification.where(specEqualTopicStatusFieldListValue.and(specEqualTopicCategory).and(specequalProject).and(specInTopicTypes)));
    }

    /**
     * Finds the account's TITLE_FIELD definition by type and account name, then returns this
     * topic's value for it.
     */
    @Override
    public String getTitle(Topic linkedTopic) {
        return topicFieldValueRepository.findOneByTopicIdAndTopicFieldId(linkedTopic.getId(), topicFieldRepository.findByFieldTypeNameAndAccountName(TopicFieldTypes.TITLE_FIELD.name(), linkedTopic.getAccount().getName()).getId()).getFieldValue();
    }

    /**
     * Returns the lowest-version topic of the folder at the given order whose type category name
     * is not like "%SUB_%".
     */
    @Override
    public Topic getTopicByTopicFolderAndOrder(TopicFolder folder, int nextOrder) {
        return topicRepository.findTopByFolderIdAndOrderAndTopicTypeTopicTypeCategoryNameNotLikeOrderByVersion(folder.getId(), nextOrder, "%SUB_%");
    }

    /**
     * Project-scoped sprint listing: the category is matched by name (onPremiseCat) and project by
     * id string, with the keyword, sub-topic and sprint-link filters.
     */
    @Override
    public List<Topic> getAllPerPageAndKeywordForSprintList(int selectedPage, int limit, String search, Project project, boolean isLinkedToCompletedSprint, String topicCategory, String onPremiseCat) {
    	// Sorted by creation time, newest first for BACKLOG and oldest first otherwise, then by
    	// version descending.
    	List<Order> orders = new ArrayList<Order>();
        Order order1 = new Order(Direction.ASC, "createdAt");
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) order1 = new Order(Direction.DESC, "createdAt");
        orders.add(order1);
        Order order2 = new Order(Direction.DESC, "version");
        orders.add(order2);
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(orders));
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or((specLikeTitle.and(specLikeTopicFieldValueTitle))).or(specLikeTopicTypeName).or(specLikeUserFullName));
        // The category is matched by name through equalTopicCategoryName, not by id.
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));
        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specIsNotLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        // The project criterion receives the id as a string.
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));

        return topicRepository.findAll(Specification.where((specEqualProject.and(specEqualTopicCategory).and(columnsSpec).and(specNotLikeTopicTypeCategory).and(specIsNotLinkedToCompletedSprint))), pagingResult).getContent();
    }

    /**
     * Counts the project-scoped sprint keyword matches by loading them and taking the list size;
     * topicCategory is not read.
     */
    @Override
    public int countAllByKeywordForSprintList(String search, Project project, boolean isLinkedToCompletedSprint, String topicCategory, String onPremiseCat) {
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle).and(specLikeTopicFieldValueTitle).or(specLikeTopicTypeName).or(specLikeUserFullName));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));

        return topicRepository.findAll(Specification.where((specEqualProject.and(specEqualTopicCategory).and(columnsSpec).and(specLinkedToCompletedSprint).and(specNotLikeTopicTypeCategory)))).size();
    }

    /**
     * Lists latest versions of the project and category with the sprint-link filter and no
     * keyword, in creation order as described above.
     */
    @Override
    public List<Topic> getAllPerPageForSprintList(int selectedPage, int limit, Project project, boolean isLinkedToCompletedSprint, String topicCategory, String onPremiseCat) {
    	List<Order> orders = new ArrayList<Order>();
        Order order1 = new Order(Direction.ASC, "createdAt");
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) order1 = new Order(Direction.DESC, "createdAt");
        orders.add(order1);
        Order order2 = new Order(Direction.DESC, "version");
        orders.add(order2);
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(orders));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specIsLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));

        return topicRepository.findAll(Specification.where((specEqualProject.and(specEqualTopicCategory)).and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specIsLinkedToCompletedSprint)), pagingResult).getContent();
    }

    /**
     * Database count matching getAllPerPageForSprintList's project-scoped criteria; topicCategory
     * is not read.
     */
    @Override
    public int countAllForSprintList(Project project, boolean isLinkedToCompletedSprint, String topicCategory, String onPremiseCat) {
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        String filter = "isNotLinkedToCompletedSprint";
        if (isLinkedToCompletedSprint) filter = "isLinkedToCompletedSprint";
        TopicSpecification specIsLinkedToCompletedSprint = new TopicSpecification(new SearchCriteria(filter, filter, "true", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));

        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        return (int) topicRepository.count(Specification.where((specEqualProject.and(specEqualTopicCategory)).and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specIsLinkedToCompletedSprint)));
    }

    /**
     * Project-scoped listing of keyword matches that are not in any sprint, in creation-time
     * order.
     */
    @Override
    public List<Topic> getAllPerPageAndKeywordNotInSprint(int selectedPage, int limit, String search, Project project, String topicCategory, String onPremiseCat) {
    	List<Order> orders = new ArrayList<Order>();
        Order order1 = new Order(Direction.ASC, "createdAt");
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) order1 = new Order(Direction.DESC, "createdAt");
        orders.add(order1);
        Order order2 = new Order(Direction.DESC, "version");
        orders.add(order2);
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(orders));

        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle).and(specLikeTopicFieldValueTitle).or(specLikeTopicTypeName).or(specLikeUserFullName));
        TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));
        return topicRepository.findAll(Specification.where(specEqualProject.and(specEqualTopicCategory).and(columnsSpec).and(specNotLikeTopicTypeCategory).and(specNotInSprint)), pagingResult).getContent();
    }

    /**
     * Counts the project-scoped keyword matches not in a sprint by loading them all.
     */
    @Override
    public int countAllByKeywordNotInSprint(String search, Project project, String topicCategory, String onPremiseCat) {
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
       TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

       TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));
        
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or(specLikeTitle).and(specLikeTopicFieldValueTitle).or(specLikeTopicTypeName).or(specLikeUserFullName));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));
        return topicRepository.findAll(Specification.where(specEqualProject.and(specEqualTopicCategory).and(columnsSpec).and(specNotInSprint).and(specNotLikeTopicTypeCategory))).size();
    }

    /**
     * Lists latest versions of the project and category that are not in any sprint, with no
     * keyword filter.
     */
    @Override
    public List<Topic> getAllPerPageNotInSprintForSprintList(int selectedPage, int limit, Project project, String topicCategory, String onPremiseCat) {
    	List<Order> orders = new ArrayList<Order>();
        Order order1 = new Order(Direction.ASC, "createdAt");
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) order1 = new Order(Direction.DESC, "createdAt");
        orders.add(order1);
        Order order2 = new Order(Direction.DESC, "version");
        orders.add(order2);
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(orders));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));

        TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));

        return topicRepository.findAll(Specification.where(specEqualProject.and(specEqualTopicCategory).and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specNotInSprint)), pagingResult).getContent();
    }

    /**
     * Database count matching getAllPerPageNotInSprintForSprintList.
     */
    @Override
    public int countAllNotInSprint(Project project, String onPremiseCat) {
       TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specNotInSprint = new TopicSpecification(new SearchCriteria("notInSprint", "notInSprint", "", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));

        return (int) topicRepository.count(Specification.where(specEqualProject.and(specEqualTopicCategory).and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specNotInSprint)));
    }

    /**
     * Counts project-scoped keyword matches of the named category by loading them all; here the
     * category name comes from topicCategory.
     */
    @Override
    public int countAllByKeyword(String search, Project project, String topicCategory) {
      TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));

        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or((specLikeTitle.and(specLikeTopicFieldValueTitle))).or(specLikeTopicTypeName).or(specLikeUserFullName));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", topicCategory, true, "key"));
        return topicRepository.findAll(Specification.where((specEqualProject.and(specEqualTopicCategory).and(columnsSpec).and(specNotLikeTopicTypeCategory)))).size();
    }

    /**
     * Lists the latest versions of non-sub topics of the project and named category, sorted by
     * creation time unless an explicit order is given.
     */
    @Override
    public List<Topic> getAllPerPage(int selectedPage, int limit, Project project, String topicCategory, String onPremiseCat, TopicOrder order) {
    	List<Order> orders = new ArrayList<Order>();
        Order order1 = new Order(Direction.ASC, "createdAt");
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) order1 = new Order(Direction.DESC, "createdAt");
        orders.add(order1);
        Order order2 = new Order(Direction.DESC, "version");
        orders.add(order2);
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(orders));

        // An ASC or DESC order replaces the creation-time sort with order then version in that
        // direction; any other value keeps creation time.
        if (order != null) {
            switch (order.getOrderDirection().toUpperCase()) {
                case "DESC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
                    break;
                case "ASC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
                    break;
                default:
                    break;
            }
        }
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));

        return topicRepository.findAll(Specification.where((specEqualProject.and(specEqualTopicCategory).and(specNotLikeTopicTypeCategory).and(specIsLastVersion))), pagingResult).getContent();
    }

    /**
     * Database count of the latest non-sub topics of the project and named category.
     */
    @Override
    public int countAll(Project project, String onPremiseCat) {
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        return (int) topicRepository.count(Specification.where((specEqualProject.and(specEqualTopicCategory)).and(specNotLikeTopicTypeCategory).and(specIsLastVersion)));
    }

    /**
     * Project-scoped keyword listing; the sort follows the same creation-time default and order
     * override as getAllPerPage.
     */
    @Override
    public List<Topic> getAllPerPageAndKeyword(int selectedPage, int limit, String search, Project project, String topicCategory, String onPremiseCat, TopicOrder order) {
    	List<Order> orders = new ArrayList<Order>();
        Order order1 = new Order(Direction.ASC, "createdAt");
        if (topicCategory.equalsIgnoreCase(TopicCategories.BACKLOG.name())) order1 = new Order(Direction.DESC, "createdAt");
        orders.add(order1);
        Order order2 = new Order(Direction.DESC, "version");
        orders.add(order2);
        Pageable pagingResult = PageRequest.of(selectedPage, limit, Sort.by(orders));
        if (order != null) {
            switch (order.getOrderDirection().toUpperCase()) {
                case "DESC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.DESC, "order" ,"version"));
                    break;
                case "ASC":
                    pagingResult = PageRequest.of(selectedPage, limit, Sort.by(Direction.ASC, "order" ,"version"));
                    break;
                default:
                    break;
            }
        }
        TopicSpecification specLikeKey = new TopicSpecification(new SearchCriteria("key", "like", search, true, "key"));
        TopicSpecification specLikeTitle = new TopicSpecification(new SearchCriteria("equalTopicTitle", "equalTopicTitle", search, true, "key"));
        TopicSpecification specLikeTopicFieldValueTitle = new TopicSpecification(new SearchCriteria("topicFieldValueTitle", "topicFieldValueTitle", TopicFieldTypes.TITLE_FIELD.name(), true, "key"));
        TopicSpecification specLikeUserFullName = new TopicSpecification(new SearchCriteria("userFullName", "likeUserFullName", search, true, "key"));
        TopicSpecification specLikeTopicTypeName = new TopicSpecification(new SearchCriteria("topicTypeName", "likeTopicTypeName", search, true, "key"));
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        Specification<Topic> columnsSpec = Specification.where(specLikeKey.or((specLikeTitle.and(specLikeTopicFieldValueTitle))).or(specLikeTopicTypeName).or(specLikeUserFullName));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("equalProject", "equalProject", project.getId().toString(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("equalTopicCategoryName", "equalTopicCategoryName", onPremiseCat, true, "key"));

        return topicRepository.findAll(Specification.where((specEqualProject.and(specEqualTopicCategory).and(columnsSpec).and(specNotLikeTopicTypeCategory))), pagingResult).getContent();
    }

    /**
     * Returns the script row of one field on a topic.
     */
    @Override
    public TopicFieldScript getTopicFieldScript(Topic topic, TopicField topicField) {
        return topicFieldScriptRepository.findByTopicIdAndTopicFieldId(topic.getId(), topicField.getId());
    }

    @Override
    public TopicFieldScript saveTopicScript(TopicFieldScript topicScript) {
        return topicFieldScriptRepository.save(topicScript);
    }

    /**
     * Runs asynchronously in its own transaction and reports through cloneTopicStatus. The run is
     * read again by the id of the passed one, and that copy is detached and turned into the
     * clone; the passed run is left as it is. Any exception sets the status to FAILED.
     */
    @Transactional
    @Override
    @Async
    public void cloneTestRun(Topic testRunToClone, boolean cloneTestCases, boolean cloneLinkedTickets, boolean cloneJenkinsConnection, boolean cloneAssignees, String topicCategory, User connectedUser, boolean cloneAttachments, TopicCloneStatus cloneTopicStatus) {
        try {
            // Read in this job's own session: the passed run belongs to the request's session,
            // which the request goes on using and then closes while this job runs.
            Topic testRun = get(testRunToClone.getId());
            // The id is saved before the instance is turned into the clone, to build the source
            // FTP directory later.
            UUID fromTestRunId = testRun.getId();
            topicRepository.detachTopic(testRun);
            // Loaded after the detach, as an instance of its own, so the history entry written at
            // the end refers to the original run.
            Topic originalTestRun = get(fromTestRunId);
            // A cleared id and update time make the save below insert a new topic with a fresh
            // update time.
            testRun.setId(null);
            testRun.setUpdatedAt(null);
            // The clone is put at the end of the same folder, with a new key from the category's
            // sequence and the caller as its user.
            testRun.setOrder(this.getLastTopicOrderByParentTopicFolder(testRun.getFolder()) + 1);
            testRun.setKey(this.generateTopicKey(testRun.getProject(), testRun.getTopicCategory(), topicCategory));
            testRun.setUser(connectedUser);

            // Values, topic links in both directions and Jira links get cleared ids and point at
            // the clone, so each is inserted as a copy.
            testRun.getTopicValues().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopic(testRun);
            });
            testRun.getTopicTopicLinksForLinked().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinked(testRun);
            });
            testRun.getTopicTopicLinksForLinker().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinker(testRun);
            });
            testRun.getJiraLinks().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinker(testRun);
            });

            // Sub-topics are copied with their values, scripts and selected users, each
            // re-parented to the clone.
            testRun.getSubTopics().forEach(st -> {
                st.setId(null);
                st.setUpdatedAt(null);
                st.setParentTopic(testRun);
                st.getTopicValues().forEach(v -> {
                    v.setId(null);
                    v.setUpdatedAt(null);
                    v.setTopic(st);
                });
                st.getTopicScripts().forEach(v -> {
                    v.setId(null);
                    v.setUpdatedAt(null);
                    v.setTopic(st);
                });

                st.getTopicSelectedUsers().forEach(u -> {
                    u.setId(null);
                    u.setUpdatedAt(null);
                    u.setTopic(st);
                });
            });
            testRun.getTopicSelectedUsers().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopic(testRun);
            });
            testRun.getTopicScripts().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopic(testRun);
            });
            // The Jenkins connection is copied only when asked for and present; otherwise it is
            // removed from the clone.
            if (cloneJenkinsConnection && testRun.getTestRunJenkinsConnection() != null) {
                testRun.getTestRunJenkinsConnection().setId(null);
                testRun.getTestRunJenkinsConnection().setTestRun(testRun);
            } else {
                testRun.removeTestRunJenkinsConnection();
            }

            // Inserts the clone and all copied children; clonedTestRun is the saved entity used
            // from here on.
            Topic clonedTestRun = topicRepository.save(testRun);

            // Test cases are copied only after the save, since each new TestRunTestCase refers to
            // the saved clone.
            cloneTestRunTestCases(testRun, clonedTestRun, cloneTestCases, cloneLinkedTickets, cloneAssignees);

            // Only visible attachments are copied here as new files; hidden ones, which are
            // embedded in rich text, are copied by the patch step below.
            if (cloneAttachments) {
                String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

                String workingToDirTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + clonedTestRun.getAccount().getId().toString() + "/topic/" + clonedTestRun.getId().toString();
                String workingFromDirTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + clonedTestRun.getAccount().getId().toString() + "/topic/" + fromTestRunId.toString();
                for (TopicMedia topicMediaToClone : testRun.getTopicMedias()) {
                    String originalTopicMediaPath = host + "/" + workingFromDirTopic + "/" + topicMediaToClone.getMedia().getId().toString() + topicMediaToClone.getMedia().getExtension();
                    // Each copied file gets a new Media row and FTP file under the clone's
                    // directory, a visible link, and its size added to the account.
                    if(topicMediaToClone.isVisible()) {
                    	Media newMedia = createAndUploadMedia(workingToDirTopic, new File(originalTopicMediaPath), workingFromDirTopic + "/" + topicMediaToClone.getMedia().getId().toString() + topicMediaToClone.getMedia().getExtension(), MediaTypes.TOPIC_ATTACHMENT, topicMediaToClone.getMedia().getFileName(), topicMediaToClone.getMedia().getSizeBytes());
                        addAttachment(newMedia, clonedTestRun, connectedUser, topicMediaToClone.isVisible());
                        // The size is in bytes and is added in mebibytes: 2,097,152 bytes add 2.0.
                        testRun.getAccount().incrementAttachmentSize(Double.parseDouble(newMedia.getSizeBytes() + "") / 1048576);
                    }
                }
            }

            // Collects, for each rich-text field on the screen of the run's type, the ids of
            // hidden attachments that appear in that field's value.
            List<TopicPatchMediaData> mediaToPatch = new ArrayList<>();
            List<TopicField> richFields = getUsedScreen(testRun.getProject(), topicCategory, testRun)
                    .getTopicTypeScreen().getTopicScreen()
                    .getTopicFields().stream()
                    .filter(field -> field.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name())
                                    || field.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_INLINE.name()))
                    .collect(Collectors.toList());
            for (TopicField topicField : richFields) {
            	System.out.println("TOPIC FIELD > " + topicField.getId().toString() + topicField.getFieldType().getName() + " " + topicField.getTopicFieldTitle("EN"));
                TopicFieldValue fieldValue = getFieldValueStr(testRun.getId(), topicField.getId());
                if (fieldValue != null) {
                    System.out.println("fieldValue>>" + fieldValue.getValue());
                    List<String> mediaToBePatched = testRun.getTopicMedias().stream()
                            .filter(media -> {
                                // A hidden attachment is kept when its media id occurs anywhere in
                                // the field's HTML value.
                                return !media.isVisible() && fieldValue.getValue().contains(media.getMedia().getId().toString());
                            })
                            .map(media -> media.getMedia().getId().toString()).collect(Collectors.toList());
                    System.out.println("mediaToBePatched " + mediaToBePatched);
                    mediaToPatch.add(new TopicPatchMediaData(mediaToBePatched, topicField.getId().toString()));
                }
            }

            // Copies those files and replaces their old URLs in the cloned field values with the
            // new ones.
            patchTopicMediaAfterClone(clonedTestRun, fromTestRunId.toString(), mediaToPatch, connectedUser);
            // The status reaches TERMINATED only after all copies and patches succeed.
            cloneTopicStatus.setClonedTopicsNumber(1);
            cloneTopicStatus.setStatus(TopicCloneStatuses.TERMINATED);
            cloneTopicStatus = saveTopicCloneStatus(cloneTopicStatus);
		// The history entry goes on the original run, loaded separately after the detach.
		topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, originalTestRun,TopicFieldHistoryActions.TOPIC_CLONE.name()));

        } catch (Exception e) {
            // Any failure after the first save leaves the rows already inserted in place, and only
            // marks the status FAILED.
            e.printStackTrace();
            cloneTopicStatus.setStatus(TopicCloneStatuses.FAILED);
            cloneTopicStatus = saveTopicCloneStatus(cloneTopicStatus);
        }
    }

    /**
     * Synchronous first half of a webhook clone: copies the run into the destination folder and
     * returns the saved clone, or null with the status set to FAILED. Test cases are copied later
     * by cloneTestRunForWebhookSecondStep.
     */
    @Override
    public Topic cloneTestRunForWebhookFirstStep(Topic testRun, TopicFolder destinationFolder, boolean cloneTestCases, boolean cloneLinkedTickets, boolean cloneJenkinsConnection, boolean cloneAssignees, String topicCategory, User connectedUser, boolean cloneAttachments, TopicCloneStatus cloneTopicStatus) {
        try {
            // The passed instance itself is detached and becomes the clone, so the caller's object
            // no longer represents the original run afterwards.
            topicRepository.detachTopic(testRun);
            testRun.setId(null);
            testRun.setFolder(destinationFolder);
            testRun.setUpdatedAt(null);
            testRun.setOrder(this.getLastTopicOrderByParentTopicFolder(testRun.getFolder()) + 1);
            testRun.setKey(this.generateTopicKey(testRun.getProject(), testRun.getTopicCategory(), topicCategory));
            testRun.setUser(connectedUser);

            testRun.getTopicValues().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopic(testRun);
            });
            testRun.getTopicTopicLinksForLinked().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinked(testRun);
            });
            testRun.getTopicTopicLinksForLinker().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinker(testRun);
            });
            testRun.getJiraLinks().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinker(testRun);
            });

            testRun.getSubTopics().forEach(st -> {
                st.setId(null);
                st.setUpdatedAt(null);
                st.setParentTopic(testRun);
                st.getTopicValues().forEach(v -> {
                    v.setId(null);
                    v.setUpdatedAt(null);
                    v.setTopic(st);
                });
                st.getTopicScripts().forEach(v -> {
                    v.setId(null);
                    v.setUpdatedAt(null);
                    v.setTopic(st);
                });
                st.getTopicSelectedUsers().forEach(u -> {
                    u.setId(null);
                    u.setUpdatedAt(null);
                    u.setTopic(st);
                });
            });
            testRun.getTopicSelectedUsers().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopic(testRun);
            });
            // With cloneAttachments, attachment link rows are copied to the clone; no FTP file is
            // copied in this method.
            if (cloneAttachments) {
                testRun.getTopicMedias().forEach(i -> {
                    i.setId(null);
                    i.setUpdatedAt(null);
                    i.setTopic(testRun);
                });
            }
            testRun.getTopicScripts().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopic(testRun);
            });
            // The Jenkins connection follows the same rule as in cloneTestRun.
            if (cloneJenkinsConnection && testRun.getTestRunJenkinsConnection() != null) {
                testRun.getTestRunJenkinsConnection().setId(null);
                testRun.getTestRunJenkinsConnection().setTestRun(testRun);
            } else {
                testRun.removeTestRunJenkinsConnection();
            }

            // Inserts the clone with all its copied children.
            Topic clonedTestRun = topicRepository.save(testRun);
            return clonedTestRun;
        } catch (Exception e) {
            e.printStackTrace();
            cloneTopicStatus.setStatus(TopicCloneStatuses.FAILED);
            cloneTopicStatus = saveTopicCloneStatus(cloneTopicStatus);
            return null;
        }
    }

    /**
     * Asynchronous second half of a webhook clone: copies the original run's test cases into the
     * clone, then marks the status TERMINATED and records a clone history entry on the original.
     */
    @Transactional
    @Override
    @Async
    public void cloneTestRunForWebhookSecondStep(Topic testRunOriginal, Topic newTestRun, boolean cloneTestCases, boolean cloneLinkedTickets, boolean cloneAssignees, TopicCloneStatus cloneTopicStatus, User connectedUser) {
        try {
            // Both runs are read in this job's own session: the passed ones belong to the
            // request's session, which the request closes while this job runs.
            testRunOriginal = get(testRunOriginal.getId());
            newTestRun = get(newTestRun.getId());
            // Both arguments are the entities just read in this job's session.
            cloneTestRunTestCases(testRunOriginal, newTestRun, cloneTestCases, cloneLinkedTickets, cloneAssignees);
            cloneTopicStatus.setClonedTopicsNumber(1);
            cloneTopicStatus.setStatus(TopicCloneStatuses.TERMINATED);
            cloneTopicStatus = saveTopicCloneStatus(cloneTopicStatus);
			topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, testRunOriginal,
					TopicFieldHistoryActions.TOPIC_CLONE.name()));

        } catch (Exception e) {
            e.printStackTrace();
            cloneTopicStatus.setStatus(TopicCloneStatuses.FAILED);
            cloneTopicStatus = saveTopicCloneStatus(cloneTopicStatus);
        }
    }

    /**
     * Copies each test run test case of testRun into clonedTestRun with fresh NOT RUN results,
     * keeping the steps and, on request, linked tickets and assignees; nothing happens when
     * cloneTestCases is false.
     */
    private void cloneTestRunTestCases(Topic testRun, Topic clonedTestRun, boolean cloneTestCases, boolean cloneLinkedTickets, boolean cloneAssignees) {
    	Comparator<TestRunTestCase> comp = Comparator.comparing(TestRunTestCase::getOrder);
        if (cloneTestCases) {
        	System.out.println("cloning");
        	List<TestRunTestCase> testRunTestCases = testRun.getTestRunTestCases();
        	System.out.println(testRunTestCases.size());
        	// Cases are sorted by order in place, so the new cases are created in the original
        	// sequence.
        	testRunTestCases.sort(comp);
            for (TestRunTestCase testRunTestCase : testRunTestCases) {
                List<TestRunTestCaseStep> testCaseSteps = new ArrayList<>();
                List<TestRunTestCaseStep> trSteps = testRunTestCase.getTestRunTestCaseSteps();
            	 // Steps are ordered by the order of the test case step each one refers to.
            	 Comparator<TestRunTestCaseStep> comp2 = new Comparator<TestRunTestCaseStep>() {
                   	 @Override
                        public int compare(TestRunTestCaseStep o1, TestRunTestCaseStep o2) {
                             return o1.getTestCaseStep().getOrder() - o2.getTestCaseStep().getOrder();
                        }
                   };
            	trSteps.sort(comp2);
                trSteps.stream().
                        forEach(step -> {
                            List<TestRunTestCaseStepTicket> testCaseStepTickets = new ArrayList<>();
                            List<TestRunTestCaseStepJiraIssue> testCaseStepJiraIssues = new ArrayList<>();
                            List<TestRunTestCaseStepAzureDevopsWorkItem> testCaseStepAzureWorkItems = new ArrayList<>();
                            // Only with cloneLinkedTickets are Jira issues, tickets and Azure
                            // DevOps work items copied as new link objects; otherwise each new
                            // step starts with empty lists.
                            if (cloneLinkedTickets) {
                                step.getTestRunTestCaseStepJiraIssues().forEach(jiraIssue -> {
                                    testCaseStepJiraIssues.add(new TestRunTestCaseStepJiraIssue(jiraIssue.getIssueId(), jiraIssue.getJiraProject(), jiraIssue.getTestRunTestCaseStep(), jiraIssue.getCreatedBy(), jiraIssue.getTopicLinkType()));
                                });
                                step.getTestRunTestCaseStepTickets().forEach(stepTicket -> {
                                    testCaseStepTickets.add(new TestRunTestCaseStepTicket(stepTicket.getCreatedBy(), stepTicket.getTopicTicket(), stepTicket.getTopicLinkType()));
                                });
                                step.getTestRunTestCaseStepAzureWorkItems().forEach(stepTicket -> {
                                	testCaseStepAzureWorkItems.add(new TestRunTestCaseStepAzureDevopsWorkItem(stepTicket.getWorkItemId(), stepTicket.getTestRunTestCaseStep(), stepTicket.getCreatedBy(), stepTicket.getTopicLinkType()));
                                });
                            }
                            // Each new step starts with the account's default "NOT RUN" status
                            // (English title) and an empty comment.
                            testCaseSteps.add(new TestRunTestCaseStep(testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", clonedTestRun.getAccount()), step.getTestCaseStep(), "", testCaseStepAzureWorkItems, testCaseStepTickets, testCaseStepJiraIssues));
                        });

                // Without cloneAssignees, the new case has no assignee.
                User assignee = null;
                if (cloneAssignees) {
                    assignee = testRunTestCase.getAssignee();
                }
                // Each new case takes the clone's current last order plus one, so the sorted
                // originals keep their relative order in the clone.
                testRunTestCaseService.save(new TestRunTestCase(clonedTestRun, testRunTestCase.getTestCase(), testResultStatusService.getDefaultByTitleAndAccount("NOT RUN", "EN", clonedTestRun.getAccount()), 0, testRunTestCaseService.getLastOrderByTestRun(clonedTestRun) + 1, null, testCaseSteps, false, "", assignee));

            }
        }
    }

    /**
     * Deletes by id only, with none of the clean-up that delete performs.
     */
    @Override
    public void deleteById(Topic topic) {
        topicRepository.deleteById(topic.getId());
    }

    /**
     * Uploads the stream to FTP; on success links the media to the topic as a visible attachment
     * and adds its size to the account, otherwise removes the Media row.
     */
    @Override
    @Async
    public void uploadTopicMedia(MediaTypes mediaType, InputStream inputStream, Media createdMedia, String workingDir, Topic topic, User connectedUser) throws IOException {
        // Read again by id: the passed topic belongs to the request's session, which the request
        // closes while this job runs.
        topic = get(topic.getId());
        FTPClient ftpClient = mediaService.connectFtpClient();
        // addFileOnFTP reports success through its return value.
        boolean isUploaded = mediaService.addFileOnFTP(ftpClient, createdMedia.getId(), inputStream, createdMedia.getExtension(), workingDir, mediaType);
        if (isUploaded) {
            addAttachment(createdMedia, topic, connectedUser, true);
            // Bytes are converted to mebibytes: 1,048,576 bytes add 1.0.
            topic.getAccount().incrementAttachmentSize(Double.parseDouble(createdMedia.getSizeBytes() + "") / 1048576);            
            // The account is saved explicitly to store the new attachment size.
            accountService.save(topic.getAccount());
        } else {
            // A failed upload leaves no Media row behind.
            mediaService.deleteMedia(createdMedia.getId());
        }
        mediaService.disconnectFtpClient(ftpClient);
    }

    /**
     * Returns the topic before this one in the list order of its project and category, among last
     * versions, comparing creation times.
     */
    @Override
    public Topic getPreviousTopic(Topic topic) {
        Timestamp createdAt = topic.getCreatedAt();
        Topic previousTopic;
         // For BACKLOG, lists run newest first, so the previous topic is the one created just
         // after; for any other category it is the one created just before.
         switch (topic.getTopicCategory().getName()) {
            case "BACKLOG":
                previousTopic = topicRepository.findTopByTopicCategoryIdAndProjectIdAndIsLastVersionAndCreatedAtGreaterThanOrderByCreatedAtAsc(topic.getTopicCategory().getId(), topic.getProject().getId(), true, createdAt);
                break;
            default:
                previousTopic= topicRepository.findTopByTopicCategoryIdAndProjectIdAndIsLastVersionAndCreatedAtLessThanOrderByCreatedAtDesc(topic.getTopicCategory().getId(), topic.getProject().getId(), true, createdAt);
                break;
         }
         return previousTopic;
    }

    /**
     * Mirror of getPreviousTopic: the next topic is the one created just before for BACKLOG and
     * just after for other categories.
     */
    @Override
    public Topic getNextTopic(Topic topic) {
    	Timestamp createdAt = topic.getCreatedAt();
       Topic nextTopic = null;
        switch (topic.getTopicCategory().getName()) {
           case "BACKLOG":
               nextTopic = topicRepository.findTopByTopicCategoryIdAndProjectIdAndIsLastVersionAndCreatedAtLessThanOrderByCreatedAtDesc(topic.getTopicCategory().getId(), topic.getProject().getId(), true, createdAt);
               break;
           default:
        	   nextTopic = topicRepository.findTopByTopicCategoryIdAndProjectIdAndIsLastVersionAndCreatedAtGreaterThanOrderByCreatedAtAsc(topic.getTopicCategory().getId(), topic.getProject().getId(), true, createdAt);
               break;
        }
        
        return nextTopic;
    }

    /**
     * Copies a topic into a folder, possibly of another project, with a new key, optional title
     * prefix and the chosen parts; returns the saved clone. The passed instance itself is detached
     * and becomes the clone.
     */
    @Override
    public Topic cloneTopic(Topic topic, Boolean cloneTestScript, Boolean cloneSubTaks, Boolean cloneTraceability, Boolean cloneAttachment, String topicCategory, TopicFolder topicFolder, String titlePrefix, User user) {
    	TopicTestScript testScript = null;
    	// Loaded in a separate lookup before the detach, so the history entry at the end refers to
    	// the original topic.
    	Topic originalTopic = get(topic.getId());
    	System.out.println(topic.getKey());
        // The script is read and detached before the topic is detached, so it can be inserted
        // again for the clone.
        if(topicCategory.equalsIgnoreCase("TEST_CASE") && cloneTestScript) {
        	testScript = this.topicTestScriptService.getTestScriptByTopic(topic);
        	if(testScript != null) {
    			topicTestScriptRepository.detachTopicTestScript(testScript);
    	    	testScript.setId(null);
    			
    		}
        }
        topicRepository.detachTopic(topic);
        topic.setId(null);
        topic.setUpdatedAt(null);
        // The clone takes the folder's project, the next order in that folder and a new key from
        // that project's sequence.
        topic.setFolder(topicFolder);
        topic.setProject(topicFolder.getProject());
        topic.setOrder(this.getLastTopicOrderByParentTopicFolder(topic.getFolder()) +1);
        topic.setKey(this.generateTopicKey(topic.getProject(), topic.getTopicCategory(), topicCategory));
        topic.getTopicValues().forEach(i -> {
            i.setId(null);
            i.setUpdatedAt(null);
            i.setTopic(topic);
            // The prefix is applied to the title field only, joined with one space: prefix "Copy"
            // and title "Login" give "Copy Login".
            if(titlePrefix != null && !titlePrefix.isEmpty() && i.getTopicField().getFieldType().getName().equalsIgnoreCase(TopicFieldTypes.TITLE_FIELD.name())) {
            	i.setValue(titlePrefix + " " + i.getValue());
            }
        });
        // Sub-topics are copied only when the flag is true; a null flag counts as false.
        if(cloneSubTaks != null && cloneSubTaks) {
	        // The first free sub-topic key is read once and then counted up locally for each
	        // sub-topic.
	        String stKey = this.generateSubTopicKey(topic.getProject(), topic.getTopicCategory());
	        Comparator<Topic> comparator = Comparator.comparing(Topic::getOrder);
	        List<Topic> subtasks = topic.getSubTopics();
	        // Sub-topics are sorted by order first, so their keys rise in order.
	        subtasks.sort(comparator);
	        for(Topic st : subtasks) {
		        st.setId(null);
		        st.setUpdatedAt(null);
		        st.setParentTopic(topic);
		        st.setProject(topic.getProject());
		        st.setFolder(topic.getFolder());
		        st.setKey(stKey);
		        st.getTopicValues().forEach(v -> {
		            v.setId(null);
		            v.setUpdatedAt(null);
		            v.setTopic(st);
		        });
		        st.getTopicScripts().forEach(v -> {
		        	v.setId(null);
		            v.setUpdatedAt(null);
		            v.setTopic(st);
		        });
		        st.getTopicSelectedUsers().forEach(u -> {
		            u.setId(null);
		            u.setUpdatedAt(null);
		            u.setTopic(st);
		        });
		        // Derives the next key from the one just given. Example: "ABC-ST8" gives 8 + 1, so
		        // the next sub-topic gets "ABC-ST9".
		        String keyPrefix = topic.getProject().getProjectKey() + "-"+ "ST";
		        int topicKeyCounter = Integer.parseInt(stKey.replace(keyPrefix, "")) + 1;
		        stKey = keyPrefix + topicKeyCounter;
	        }
        }
        
        // Selected users and scripts are always copied.
        topic.getTopicSelectedUsers().forEach(i -> {
            i.setId(null);
            i.setUpdatedAt(null);
            i.setTopic(topic);
        });
        topic.getTopicScripts().forEach(i -> {
            i.setId(null);
            i.setUpdatedAt(null);
            i.setTopic(topic);
        });
        // Only with cloneTraceability are Azure links, Jira links and topic links in both
        // directions copied.
        if(cloneTraceability != null && cloneTraceability) {
        	topic.getAzureLinks().forEach(i -> {
        		i.setId(null);
                i.setUpdatedAt(null);
            	i.setTopicLinker(topic);
            });
        	
        	topic.getJiraLinks().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinker(topic);
            });
        	topic.getTopicTopicLinksForLinker().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinker(topic);
            });
        	topic.getTopicTopicLinksForLinked().forEach(i -> {
                i.setId(null);
                i.setUpdatedAt(null);
                i.setTopicLinked(topic);
            });
        }
 // The clone starts with an empty history list instead of the original's entries.
 topic.setTopicFieldHistos(List.of());
        // The insert cascades the copied children; the saved clone is returned to the caller.
        Topic clonedTopic = topicRepository.save(topic);
        
        // The script is copied only for test cases with the script flag set; cloneTestScript skips
        // a null script.
        if(topicCategory.equalsIgnoreCase(TopicCategories.TEST_CASE.name()) && cloneTestScript) {
        	cloneTestScript(user, testScript, clonedTopic);
	      }
        // The clone is recorded in the original topic's history.
        topicFieldHistoryService.save(new TopicFieldHistory(user, originalTopic, TopicFieldHistoryActions.TOPIC_CLONE.name()));

        return clonedTopic;
    }
    /**
     * Binds the detached script to the cloned topic, gives its steps new rows, records a
     * TEST_SCRIPT_TYPE history entry and saves the script with it.
     */
    private void cloneTestScript(User connectedUser, TopicTestScript testScript, Topic clonedTopic) {
		if(testScript != null) {
			LOGGER.debug("CLONE SCRIPT");
			testScript.setTopic(clonedTopic);
			for(TopicTestScriptStep step : testScript.getTopicTestScriptSteps()) {
				step.setId(null);
				step.setUpdatedAt(null);
				step.setTopicTestScript(testScript);			
			}
			// The history holds an empty old value and the script type as the new value.
			TopicFieldHistoryTestCaseUpdateValue histo = new TopicFieldHistoryTestCaseUpdateValue("", testScript.getScriptType());
			TopicFieldHistory histoField = topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, testScript.getTopic() , TopicFieldHistoryActions.TEST_SCRIPT_TYPE.name(), List.of(histo)));
			// The script is saved through the service together with the history entry just stored.
			this.topicTestScriptService.saveTestScript(histoField, testScript);
		}
	}
    @Override
    public TopicCloneStatus saveTopicCloneStatus(TopicCloneStatus topicCloneStatus) {
        return topicCloneStatusRepository.save(topicCloneStatus);
    }

    @Override
    public TopicCloneStatus getTopicCloneStatus(UUID id) {
        return topicCloneStatusRepository.findById(id).orElse(null);
    }

    /**
     * Asynchronous job that clones the topics one after another into a folder, copying attachments
     * and embedded media and updating the status after each topic. The first failure marks the
     * status FAILED and stops the job.
     */
    @Override
    @Async
    public TopicCloneStatus cloneMultipleTopics(List<Topic> topics, Project project, TopicFolder topicFolder, String topicCategory, Boolean cloneTestScript, Boolean cloneSubTaks, Boolean cloneTraceability, Boolean cloneAttachment, String licenseType, String originalMachineId, User connectedUser, TopicCloneStatus cloneTopicStatus, String titlePrefix) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException{
        int clonedTopicsNumber = 0;
        Comparator<Topic> comparator = Comparator.comparing(Topic::getOrder);
        // categoryName is used only for the screen lookups below; cloneTopic receives the category
        // name as given.
        String categoryName = topicCategory.toUpperCase();
        if(licenseType.equals(AccountLicenseTypes.ON_PREMISE.name())) {
        	// With an ON_PREMISE license, the category name used to find the project menu category
        	// is encoded with the machine id.
        	categoryName= LicenseValuesCryptor.sha1Encode(categoryName, originalMachineId);
        }
        // The folder and each topic are read again by id: the passed ones belong to the request's
        // session, which the request closes while this job runs.
        topicFolder = topicFolderService.get(topicFolder.getId());
        for (Topic topic : topics) {
            try {
            	topic = get(topic.getId());
            	// The original id is taken before cloneTopic, which detaches this same instance,
            	// clears its id and saves it as the clone.
            	UUID topicId = topic.getId();
            	Topic createdTopic = cloneTopic(topic, cloneTestScript, cloneSubTaks, cloneTraceability, cloneAttachment,topicCategory, topicFolder, titlePrefix, connectedUser);
                // Visible attachments are copied as new files and links, as in cloneTestRun, when
                // the attachment flag is true.
                if (cloneAttachment != null && cloneAttachment) {
                    String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

                    String workingToDirTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + createdTopic.getAccount().getId().toString() + "/topic/" + createdTopic.getId().toString();
                    String workingFromDirTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + createdTopic.getAccount().getId().toString() + "/topic/" + topicId.toString();
                    for (TopicMedia topicMediaToClone : topic.getTopicMedias()) {
                        String originalTopicMediaPath = host + "/" + workingFromDirTopic + "/" + topicMediaToClone.getMedia().getId().toString() + topicMediaToClone.getMedia().getExtension();
                        if(topicMediaToClone.isVisible()) {
	                        Media newMedia = createAndUploadMedia(workingToDirTopic, new File(originalTopicMediaPath), workingFromDirTopic + "/" + topicMediaToClone.getMedia().getId().toString() + topicMediaToClone.getMedia().getExtension(), MediaTypes.TOPIC_ATTACHMENT, topicMediaToClone.getMedia().getFileName(), topicMediaToClone.getMedia().getSizeBytes());
	                        addAttachment(newMedia, createdTopic, connectedUser, topicMediaToClone.isVisible());
	                        topic.getAccount().incrementAttachmentSize(Double.parseDouble(newMedia.getSizeBytes() + "") / 1048576);
                        }
                    }
                }
				 // for each topic clone richtextarea -> patch -> replace media path
                List<TopicPatchMediaData> mediaToPatch = new ArrayList<>();
                // Collects hidden attachments whose id appears in each rich-text field value, as
                // in cloneTestRun.
                List<TopicField> richFields = getUsedScreen(topic.getProject(), categoryName, topic)
                        .getTopicTypeScreen().getTopicScreen()
                        .getTopicFields().stream()
                        .filter(field -> field.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name())
                                        || field.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_INLINE.name()))
                        .collect(Collectors.toList());
                for (TopicField topicField : richFields) {
                	System.out.println("TOPIC FIELD > " + topicField.getId().toString() + topicField.getFieldType().getName() + " " + topicField.getTopicFieldTitle("EN"));
                    TopicFieldValue fieldValue = getFieldValueStr(topic.getId(), topicField.getId());
                    if (fieldValue != null) {
                        System.out.println("fieldValue>>" + fieldValue.getValue());
                        List<String> mediaToBePatched = topic.getTopicMedias().stream()
                                .filter(media -> {
                                    return !media.isVisible() && fieldValue.getValue().contains(media.getMedia().getId().toString());
                                })
                                .map(media -> media.getMedia().getId().toString()).collect(Collectors.toList());
                        System.out.println("mediaToBePatched " + mediaToBePatched);
                        mediaToPatch.add(new TopicPatchMediaData(mediaToBePatched, topicField.getId().toString()));
                    }
                }

                // Copies those files and rewrites their URLs in the clone's field values.
                patchTopicMediaAfterClone(createdTopic, topicId.toString(), mediaToPatch, connectedUser);
                
                if(cloneSubTaks != null && cloneSubTaks) {
                	 // for each subtask clone item
                    List<Topic> createdSubTopics = createdTopic.getSubTopics();
                    createdSubTopics.sort(comparator);
                    // The original's sub-topics are read again by id; both lists are sorted by
                    // order so that the sub-topic at index i of the clone is the copy of index i
                    // of the original.
                    List<Topic> originalSubTopics = get(topicId).getSubTopics();
                    originalSubTopics.sort(comparator);
                    int i = 0;
                    for(Topic subTopic : originalSubTopics) {
                    	List<TopicPatchMediaData> subTaskMediaToPatch = new ArrayList<>();
                        List<TopicField> subTaskRichFields = getUsedScreen(topic.getProject(), categoryName, subTopic)
                                .getTopicTypeScreen().getTopicScreen()
                                .getTopicFields().stream()
                                .filter(field -> field.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name())
                                                || field.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_INLINE.name()))
                                .collect(Collectors.toList());
                        // For sub-topics every hidden attachment is patched in every rich-text
                        // field, without checking that the value contains it.
                        List<String> subTaskMediaToBePatched = subTopic.getTopicMedias().stream()
                                .filter(media -> {
                                    return !media.isVisible();
                                })
                                .map(media -> media.getMedia().getId().toString()).collect(Collectors.toList());
                    	for (TopicField topicField : subTaskRichFields) {
                        	subTaskMediaToPatch.add(new TopicPatchMediaData(subTaskMediaToBePatched, topicField.getId().toString()));
                        }
                    	 patchTopicMediaAfterClone(createdSubTopics.get(i), subTopic.getId().toString(), subTaskMediaToPatch, connectedUser);
                         i++;
                    }
                }
                
                // For cloned test cases, the copied script's steps are scanned for embedded media.
                if(topicCategory.equalsIgnoreCase(TopicCategories.TEST_CASE.name()) && cloneTestScript) {
                	TopicTestScript testScript = topicTestScriptService.getTestScriptByTopic(createdTopic);
                	if(testScript != null) {
                		List<TopicTestScriptMediaData> mediaScriptToPatch = new ArrayList<>();
                		for(TopicTestScriptStep step : testScript.getTopicTestScriptSteps()) {
	                		// A hidden attachment of the original is kept for a step when its id
	                		// occurs in the step's description, expected result, plain text or
	                		// data.
	                		List<String> mediaToBePatched = topic.getTopicMedias().stream()
	                                .filter(media -> !media.isVisible() && ((step.getDescription() != null && step.getDescription().contains(media.getMedia().getId().toString()))
	                    					|| (step.getExpectedResult() != null && step.getExpectedResult().contains(media.getMedia().getId().toString()))
	                    					|| (step.getPlainText() != null && step.getPlainText().contains(media.getMedia().getId().toString()))
	                    					|| (step.getData() != null && step.getData().contains(media.getMedia().getId().toString()))))
	                                .map(media -> media.getMedia().getId().toString()).collect(Collectors.toList());
	                    	
	                        mediaScriptToPatch.add(new TopicTestScriptMediaData(mediaToBePatched, step.getId().toString()));
                		}
                		// Copies those files and rewrites their URLs in the copied steps.
                		patchScriptMediaAfterClone(mediaScriptToPatch, topicId.toString(), testScript, connectedUser);
                	}
                }
                // Progress is stored after each topic; TERMINATED is set once the counter equals
                // the number of topics. Example: 3 topics give counts 1, 2, 3 and TERMINATED with
                // the third.
                clonedTopicsNumber++;
                cloneTopicStatus.setClonedTopicsNumber(clonedTopicsNumber);
                if (clonedTopicsNumber == topics.size()) {	
                    cloneTopicStatus.setStatus(TopicCloneStatuses.TERMINATED);
                }
                cloneTopicStatus = saveTopicCloneStatus(cloneTopicStatus);
            } catch (Exception exception) {
            	exception.printStackTrace();
                cloneTopicStatus.setStatus(TopicCloneStatuses.FAILED);
                cloneTopicStatus = saveTopicCloneStatus(cloneTopicStatus);
                return cloneTopicStatus;
            }
        }

        return cloneTopicStatus;
    }

    /**
     * For each step entry, copies each listed media file into the cloned topic's directory, links
     * it as hidden and rewrites the step's text to the new URL; returns the map of the last
     * rewrite.
     */
    private HashMap<String, String> patchScriptMediaAfterClone(List<TopicTestScriptMediaData> topicTestScriptMediaData, String originalTopicId, TopicTestScript testScript, User connectedUser) throws IOException {
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        String workingDirTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + testScript.getTopic().getAccount().getId().toString() + "/topic/" + testScript.getTopic().getId().toString();
        // The source directory uses the account of the script topic's project, the target the
        // account of the topic itself.
        String workingDirOriginalTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + testScript.getTopic().getProject().getAccount().getId().toString() + "/topic/" + originalTopicId;

        HashMap<String, String> newValue = new HashMap<>();
        FTPClient ftpClient = mediaService.connectFtpClient();
        for (TopicTestScriptMediaData topicPatchMedia : topicTestScriptMediaData) {
            for (String mediaId : topicPatchMedia.getMediaIds()) {
                Media media = mediaService.getById(UUID.fromString(mediaId));

                String mediaOriginalPath = host + "/" + workingDirOriginalTopic + "/" + media.getId().toString() + media.getExtension();
                System.out.println(mediaOriginalPath);
                

                // Copies the file on FTP under a new Media row, keeping file name and size.
                Media newMedia = createAndUploadMedia(workingDirTopic, new File(mediaOriginalPath), workingDirOriginalTopic + "/" + media.getId().toString() + media.getExtension(), MediaTypes.TOPIC_ATTACHMENT, media.getFileName(), media.getSizeBytes());
                                 
                if (newMedia != null) {                                
					Media createdMedia = mediaService.getById(newMedia.getId());
					boolean isUploaded = mediaService.checkFileOnFTPServer(
							workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
					// The account size grows as soon as the copy is made, before the upload check.
					testScript.getTopic().getAccount()
							.incrementAttachmentSize(Double.parseDouble(newMedia.getSizeBytes() + "") / 1048576);
					if (isUploaded) {
						// Only a file found on the server is linked and written into the step.
						addAttachment(createdMedia, testScript.getTopic(), connectedUser, false);
						newValue = replaceTestScriptValueMediaPath(UUID.fromString(topicPatchMedia.getStepId()),
								testScript, createdMedia, mediaOriginalPath, workingDirTopic, host);
					}
                }
            }
        }
        mediaService.disconnectFtpClient(ftpClient);
        return newValue;
    }

    /**
     * Replaces the old media URL with the new one in script steps and saves them. STEP_BY_STEP
     * scripts change only the given step; other script types change the plain text and expected
     * result of all steps.
     */
    private HashMap<String, String> replaceTestScriptValueMediaPath(UUID stepId, TopicTestScript testScript, Media createdMedia, String mediaProjectPath, String workingDirTopic, String host) {
        HashMap<String, String> newValue = new HashMap<>();
        // valueOf throws IllegalArgumentException when the stored script type is not a
        // TopicTestScripts constant.
        switch (TopicTestScripts.valueOf(testScript.getScriptType())) {
            case STEP_BY_STEP:
                TopicTestScriptStep step = topicTestScriptService.getTestScriptStep(stepId);
                // The new URL is <host>/<cloned topic dir>/<new media id><extension>; a null
                // description, data or expected result is stored as an empty string.
                String newDescValue = step.getDescription() != null ? step.getDescription().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension()) : "";
                String newData = step.getData() != null ? step.getData().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension()) : "";
                String newExpResult = step.getExpectedResult() != null ? step.getExpectedResult().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension()) : "";
                newValue.put("description", newDescValue);
                newValue.put("data", newData);
                newValue.put("expectedResult", newExpResult);

                step.setData(newData);
                step.setDescription(newDescValue);
                step.setExpectedResult(newExpResult);
                topicTestScriptService.saveTestScriptStep(null, step, null);
                break;
            // Other script types: for each step, plain text and expected result are rewritten when
            // not null; the map keeps the values of the last step.
            default:
                testScript.getTopicTestScriptSteps().forEach(testStep -> {
                    if (testStep.getPlainText() != null) {
                        testStep.setPlainText(testStep.getPlainText().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension()));
                    }
                    newValue.put("scriptText", testStep.getPlainText());
                    if (testStep.getExpectedResult() != null) {
                        testStep.setExpectedResult(testStep.getExpectedResult().replace(mediaProjectPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension()));
                    }
                    newValue.put("expectedResult", testStep.getExpectedResult());
                    topicTestScriptService.saveTestScriptStep(null, testStep, null);
                });
                break;
        }
        return newValue;
    }

    /**
     * Creates a new Media row and copies the source file into toWorkingDir on FTP under the new
     * media id; the File is used only to read the extension from its last path segment.
     */
    private Media createAndUploadMedia(String toWorkingDir, File file, String fromPath, MediaTypes mediaType, String fileNAme, long fileSize) throws IOException {
        // The extension starts at the first dot of the file name: ".../M.png" gives ".png" and
        // "a.tar.gz" gives ".tar.gz"; a name without a dot makes substring throw.
        String extension = file.getName().substring(file.getName().indexOf('.'));
        Media createdMedia = mediaService.createMedia(fileNAme, extension, mediaType, fileSize);
        // The copy happens on the FTP server from fromPath; the result of the copy is not checked
        // here.
        mediaService.copyFileOnFTP(createdMedia.getId(), fromPath, extension, toWorkingDir, mediaType);
        return createdMedia;
    }

    /**
     * Finds the screen configured for the topic's type in the project's menu category of that
     * name; returns null when no screen matches, and callers chain on the result directly.
     */
    private ProjectMenuTopicCategoryScreen getUsedScreen(Project project, String topicCategory, Topic topic) {
        return project.getProjectMenuSchema().getProjectMenuTopicCategory(topicCategory)
                .getProjectMenuTopicCategoryScreens().stream()
                .filter(item -> item.getTopicTypeScreen().getTopicType().isEqualTo(topic.getTopicType()))
                .findFirst().orElse(null);
    }

    /**
     * For each field entry, copies every listed media file from the original topic's directory to
     * the clone's, links it as hidden and rewrites its URL in the clone's field value; returns the
     * last rewritten value.
     */
    private String patchTopicMediaAfterClone(Topic clonedTopic, String id, List<TopicPatchMediaData> topicPatchMediaData, User connectedUser) throws IOException {
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();
        // Both directories are under the clone's account: <ftp_folder_path>/attachments/<account
        // id>/topic/<clone id> and .../<original id>.
        String workingToDirTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + clonedTopic.getAccount().getId().toString() + "/topic/" + clonedTopic.getId().toString();
        String workingFromDirTopic = systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/attachments/" + clonedTopic.getAccount().getId().toString() + "/topic/" + id;

        String newValue = null;
        FTPClient ftpClient = mediaService.connectFtpClient();
        for (TopicPatchMediaData topicPatchMedia : topicPatchMediaData) {
        	System.out.println("topicPatchMedia");
            for (String mediaId : topicPatchMedia.getMediaIds()) {
            	System.out.println("media " + mediaId);
                Media media = mediaService.getById(UUID.fromString(mediaId));
                // The URL as stored in rich text is <host>/<source dir>/<media id><extension>;
                // this exact string is what gets replaced.
                String originalTopicMediaPath = host + "/" + workingFromDirTopic + "/" + media.getId().toString() + media.getExtension();
                System.out.println("COPY FROM " + originalTopicMediaPath + " TO " + workingToDirTopic);
                Media newMedia = createAndUploadMedia(workingToDirTopic, new File(originalTopicMediaPath), workingFromDirTopic + "/" + media.getId().toString() + media.getExtension(), MediaTypes.TOPIC_ATTACHMENT, media.getFileName(), media.getSizeBytes());
                // update account attachment size
                clonedTopic.getAccount().incrementAttachmentSize(Double.parseDouble(newMedia.getSizeBytes() + "") / 1048576);
                // The new Media row is read back and its file checked on FTP before it is linked.
                Media createdMedia = mediaService.getById(newMedia.getId());
                boolean isUploaded = mediaService.checkFileOnFTPServer(workingToDirTopic  + "/" + createdMedia.getId() + createdMedia.getExtension());

				// A missing file leaves the value unchanged and creates no link.
				if (isUploaded) {
					addAttachment(createdMedia, clonedTopic, connectedUser, false);
					newValue = replaceTopicFieldValueMediaPathAfterClone(topicPatchMedia, clonedTopic, createdMedia,
							originalTopicMediaPath, workingToDirTopic, host);
				}
	         }
        }
		mediaService.disconnectFtpClient(ftpClient);
        return newValue;

    }

    /**
     * Replaces one media URL in the cloned topic's value of a rich-text field and saves it;
     * returns the new value, or null when the field is unknown, not rich text, or has no value.
     */
    private String replaceTopicFieldValueMediaPathAfterClone(TopicPatchMediaData topicPatchMedia, Topic topic, Media createdMedia, String mediaOriginalPath, String workingDirTopic, String host) {
        TopicField topicField = topicFieldRepository.findById(UUID.fromString(topicPatchMedia.getFieldId())).orElse(null);
        if (topicField != null && (topicField.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_INLINE.name())
                                    || topicField.getFieldType().getName().equals(TopicFieldTypes.RICH_TEXT_AREA_CLASSIC.name()))) {

            TopicFieldValue fieldValue = this.getFieldValueStr(topic.getId(), topicField.getId());
            if (fieldValue != null && fieldValue.getValue() != null) {                
                // Example: "<img src='H/D/T1/M1.png'>" becomes "<img src='H/D/T2/M2.png'>", where
                // T2 is the clone and M2 the copied media; every occurrence is replaced.
                String newValue = fieldValue.getValue().replace(mediaOriginalPath, host + "/" + workingDirTopic + "/" + createdMedia.getId() + createdMedia.getExtension());
                fieldValue.setValue(newValue);
                this.saveFieldValue(fieldValue);
                return newValue;
            }
        }
        return null;
    }

    /**
     * Returns the private-user rows of one field on a topic.
     */
    @Override
    public List<TopicFieldPrivateUser> getTopicFieldPrivateUsers(Topic topic, TopicField selectedField) {
        return topicFieldPrivateUserRepository.findByTopicIdAndTopicFieldId(topic.getId(), selectedField.getId());
    }

    @Override
    public void deleteTopicPrivateUser(TopicFieldPrivateUser item) {
        topicFieldPrivateUserRepository.delete(item);
    }

    /**
     * Returns all latest versions of non-sub topics in one project and category, matched by id.
     */
    @Override
    public List<Topic> getAllTopicsByProjectAndCategory(Project project, TopicCategory topicCategory) {
        TopicSpecification specNotLikeTopicTypeCategory = new TopicSpecification(new SearchCriteria("topicTypeName", "notlikeTopicTypeCategory", "SUB_", true, "key"));
        TopicSpecification specIsLastVersion = new TopicSpecification(new SearchCriteria("isLastVersion", "equalLastVersion", "true", true, "key"));
        TopicSpecification specEqualProject = new TopicSpecification(new SearchCriteria("projectId", "equalProject", project.getId(), true, "key"));
        TopicSpecification specEqualTopicCategory = new TopicSpecification(new SearchCriteria("topicCategoryId", "equalTopicCategory", topicCategory.getId(), true, "key"));
        return  topicRepository.findAll( Specification.where(specEqualTopicCategory.and(specNotLikeTopicTypeCategory).and(specIsLastVersion).and(specEqualProject)));
    }

    @Override
    public TopicBulkEditStatus saveTopicEditStatus(TopicBulkEditStatus status) {
        return topicEditStatusRepository.save(status);
    }

    @Override
    public TopicBulkEditStatus getEditStatusById(UUID statusId) {
        return topicEditStatusRepository.findById(statusId).orElse(null);
    }

    /**
     * Counts topics of the account's projects in one category by id, including all versions.
     */
    @Override
    public Integer countAllByAccountAndTopicCategory(Account account, TopicCategory cat) {
        return topicRepository.countByProjectAccountIdAndTopicCategoryId(account.getId(), cat.getId());
    }

    @Override
    public List<Topic> getAllTopicsByProject(Project project) {
       return topicRepository.findAllByProjectId(project.getId());
    }

    /**
     * Returns the most recently created topic of the named category in the named account.
     */
    @Override
    public Topic getLastTopicByTopicCategoryAndAccountName(String topicCategoryName, String accountName) {
        return topicRepository.findTopByProjectAccountNameAndTopicCategoryNameOrderByCreatedAtDesc(accountName, topicCategoryName);
    }

    /**
     * Always looks up version 1 of the key in the account.
     */
    @Override
    public Topic getByKeyAndAccountName(String key, String accountName) {
        TopicSpecification specEqualKey = new TopicSpecification(new SearchCriteria("key", "equal", key, true, "key"));
        TopicSpecification specEqualVersion = new TopicSpecification(new SearchCriteria("version", "equal", 1, true, "key"));
        TopicSpecification specEqualAccount = new TopicSpecification(new SearchCriteria("account", "equalAccount", accountName, true, "key"));
        return topicRepository.findOne(Specification.where(specEqualAccount.and(specEqualKey).and(specEqualVersion)));
    }

    /**
     * Returns the most recently created topic of the named category in the project.
     */
    @Override
    public Topic getLastTopicByTopicCategoryAndProject(String topicCategoryName, Project project) {
        return topicRepository.findTopByProjectIdAndTopicCategoryNameOrderByCreatedAtDesc(project.getId(), topicCategoryName);
    }

    /**
     * Asynchronous job moving topics, given as id strings, into a folder; each topic's versions
     * all move, the old folder is renumbered, a history entry is written and the status is updated
     * after each topic.
     */
    @Override
	@Async
	public void moveMutipleTopics(User connectedUser, List<String> topicsIds, TopicFolder topicFolder, TopicMoveStatus moveTopicStatus) {
		int movedTopicsNb = 0;
		try {
			// Read again by id: the passed folder belongs to the request's session, which the
			// request closes while this job runs.
			topicFolder = topicFolderService.get(topicFolder.getId());
			for (String id : topicsIds) {
				// UUID.fromString throws on a malformed id, which ends the whole job with FAILED.
				Topic topic = get(UUID.fromString(id));
				String histoAction = TopicFieldHistoryActions.TOPIC_MOVE_TO_FOLDER.name();
				// A destination in another project records TOPIC_MOVE_TO_PROJECT instead of
				// TOPIC_MOVE_TO_FOLDER.
				if (!topic.getProject().isEqualTo(topicFolder.getProject())) {
					histoAction = TopicFieldHistoryActions.TOPIC_MOVE_TO_PROJECT.name();
				}
				List<TopicFieldHistoryUpdateNewIdValue> topicHistoryUpdateNewIdValues = new ArrayList<>();
				List<TopicFieldHistoryUpdateOldIdValue> topicHistoryUpdateOldIdValues = new ArrayList<>();
				// The old folder id is captured before the versions are moved.
				topicHistoryUpdateOldIdValues.add(new TopicFieldHistoryUpdateOldIdValue(topic.getFolder().getId()));
				// reorder previous folder topics
				this.reorderTopicsAfterDelete(topic);
				List<Topic> topicVersions = getListByKeyAndAccountName(topic.getKey(), topic.getAccount().getName());
				// The key is renumbered only for a move to another project, once for all versions,
				// using that project's sequence for the category. Within the same project it is kept.
				String key = topic.getProject().isEqualTo(topicFolder.getProject()) ? topic.getKey()
						: generateTopicKey(topicFolder.getProject(), topic.getTopicCategory(), topic.getTopicCategory().getName());
				// Each version is saved with saveAndFlush, so each takes the next order: with
				// highest order 5 in the destination, two versions get 6 and 7.
				for (Topic version : topicVersions) {
					this.moveTopicToNewFolder(version, topicFolder, key);
				}
				// TERMINATED is set when the count reaches the number of ids; the status is saved
				// after every topic.
				movedTopicsNb++;
				moveTopicStatus.setMovedTopicsNumber(movedTopicsNb);
				topicHistoryUpdateNewIdValues.add(new TopicFieldHistoryUpdateNewIdValue(topicFolder.getId()));
				topicFieldHistoryService.save(new TopicFieldHistory(connectedUser, topic, histoAction,
						topicHistoryUpdateOldIdValues, topicHistoryUpdateNewIdValues));
				if (movedTopicsNb == topicsIds.size()) {
					moveTopicStatus.setStatus(TopicMoveStatuses.TERMINATED);
				}
				moveTopicStatus = saveTopicMoveStatus(moveTopicStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
			moveTopicStatus.setStatus(TopicMoveStatuses.FAILED);
			moveTopicStatus = saveTopicMoveStatus(moveTopicStatus);

		}

	}

	/**
	 * Moves every later topic of the topic's folder up by one. Example: moving the topic at order
	 * 3 turns 4, 5 and 6 into 3, 4 and 5.
	 */
	private void reorderTopicsAfterDelete(Topic topic) {
		List<Topic> nextTopics = this.getTopicsUnderParentAfterSelected(topic);
		for (Topic nextTopic : nextTopics) {
			int oldOrder = nextTopic.getOrder();
			nextTopic.setOrder(oldOrder - 1);
			this.save(nextTopic);
		}
	}

	/**
	 * Sets key, folder and the folder's project on one version and places it at the end of the
	 * destination folder.
	 */
	private void moveTopicToNewFolder(Topic topic, TopicFolder topicFolder, String key) {
		topic.setKey(key);
		topic.setFolder(topicFolder);
		topic.setProject(topicFolder.getProject());
		// The order is read after each earlier flushed save, so consecutive calls give consecutive
		// orders.
		topic.setOrder(this.getLastTopicOrderByParentTopicFolder(topicFolder) + 1);
		this.save(topic);
	}
	
    /**
     * Saves the move status so pollers reading getTopicMoveStatus see the latest progress.
     */
    @Override
    public TopicMoveStatus saveTopicMoveStatus(TopicMoveStatus topicMoveStatus) {
        return topicMoveStatusRepository.save(topicMoveStatus);
    }

    @Override
    public TopicMoveStatus getTopicMoveStatus(UUID id) {
        return topicMoveStatusRepository.findById(id).orElse(null);
    }

}
