package com.ralvetro.qacoverage.service.topic;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicBulkEditStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCloneStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldComment;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldPrivateUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldScript;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldUser;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldValue;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMedia;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMoveStatus;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.order.TopicOrder;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

/**
 * Most listings come as a page query plus a count over the same filter. When a filter changes in
 * one, change its count partner too so page totals stay consistent.
 */
public interface TopicService {

	/**
	 * Count partner of getAllPerPageAndKeyword. That query also takes sessionId and topicOrder,
	 * which this count never receives and so cannot depend on.
	 */
	public int countAllByKeyword(String searchTerm, List<UUID> topicCatIds, User currentUser);

	/**
	 * Overload keyed on a list of category ids. The project-based overload further down takes a
	 * userId instead.
	 */
	public List<Topic> getAllPerPage(int pageIndex, int pageSize, List<UUID> catIds, String sessionId,
			TopicOrder topicOrder);

	public int countAll(List<UUID> topicCatIds, User currentUser);

	/**
	 * Entity-based form. The UUID overload below returns the same element type for the same topic
	 * and field pair.
	 */
	public List<TopicFieldValue> getFieldValues(Topic topic, TopicField topicField);

	public List<Topic> getAllPerPageAndKeyword(int pageIndex, int pageSize, String searchTerm, List<UUID> topicCatIds,
			String sessionId, TopicOrder topicOrder);

	public int getLastTopicOrderByParentTopicFolder(TopicFolder parentTopicFolder);

	public String generateTopicKey(Project project, TopicCategory topicCategory, String prefix);

	public Topic save(Topic topic);

	public Topic get(UUID id);

	/**
	 * Unlike deleteById, this takes a reason and declares IOException, so callers must handle I/O
	 * failure.
	 */
	public void delete(Topic topic, String reason) throws IOException;

	public List<Topic> getTopicsUnderParentAfterSelected(Topic selectedTopic);

	public List<Topic> getTopicsBeforeSelected(Topic selectedTopic);

	public List<Topic> getTopicsBetweenSelected(Topic current, Topic target);

	public Topic incrementVersion(Topic topic);

	public List<TopicFieldUser> getTopicFieldSelectedUsers(Topic topic, TopicField topicField);

	/**
	 * A key can come back as a list through getListByKeyAndAccountName, so the version is what
	 * narrows this lookup to a single topic.
	 */
	public Topic getByKeyAndVersionAndAccountName(String key, int version, String accountName);

	public void deleteTopicFieldValue(TopicFieldValue topicFieldValue);

	public void deleteTopicSelectedUser(TopicFieldUser topicFieldUser);

	public List<TopicFieldUser> getFieldUsers(UUID topic, UUID topicField);

	public List<TopicFieldValue> getFieldValues(UUID topic, UUID topicField);

	/**
	 * Returns one value, where getFieldValues returns a list for the same topic and field ids.
	 */
	public TopicFieldValue getFieldValueStr(UUID topic, UUID topicField);

	public List<Topic> getListByKeyAndAccountName(String key, String accountName);

	public int getLastTopicOrderByParentTopic(Topic parentTopic);

	public List<Topic> getAllSubTopicsPerPageAndKeyword(int pageIndex, int i, String srrchTerm, Topic parentTopic);

	public int countAllSubTopicsByKeyword(String keyword, Topic parentTopic);

	public int countAllSubTopics(Topic parentTopic);

	public List<Topic> getAllSubTopicsPerPage(int pageIndex, int pageSize, Topic parentTopic);

	public TopicMedia addAttachment(Media media, Topic topic, User owner, boolean settedAsScriptDoc);

	public List<TopicMedia> getAttachmentsByTopicPerPage(int pageIndex, int i, Topic subTopic);

	public int countAllAttachments(Topic subTopic);

	public TopicMedia getTopicMedia(UUID id);

	public void deleteTopicMedia(TopicMedia topicMedia);

	public TopicMedia getTopicMediaByMediaId(UUID id);

	public List<Topic> getSubTopicsInTopicAfterSelected(Topic selectedTopic);

	public int countAllTopicsByProjectAndCategory(Project project, TopicCategory topicCategory);

	public List<TopicMedia> getAttachmentsByTopicAndKeywordPerPage(int pageIndex, int i, Topic subTopic, String srrchTerm);

	public int countAllAttachmentsByKeyword(Topic subTopic, String keyword);

	public Topic getlastVersionIncremented(Topic previousIncrementedTopic);

	public String generateSubTopicKey(Project project, TopicCategory topicCategory);

	/**
	 * The count partners of the sprint-list queries take no sprintName, so their totals cannot
	 * depend on the sprint name.
	 */
	public List<Topic> getAllPerPageAndKeywordForSprintList(int pageIndex, int i, String srrchTerm, List<UUID> topicCatIds,
			boolean showAllVersions, String sprintName);

	public int countAllByKeywordForSprintList(String srrchTerm, List<UUID> topicCatIds, boolean showAllVersions);

	public List<Topic> getAllPerPageForSprintList(int pageIndex, int pageSize, List<UUID> catIds,
			boolean showAllVersions, String sprintName);

	public int countAllForSprintList(List<UUID> topicCatIds, boolean showAllVersions);

	public List<Topic> getAllPerPageAndKeywordNotInSprint(int pageIndex, int i, String srrchTerm, List<UUID> topicCatIds,
			String sprintName);

	public int countAllByKeywordNotInSprint(String srrchTerm, List<UUID> topicCatIds);

	public List<Topic> getAllPerPageNotInSprintForSprintList(int pageIndex, int pageSize, List<UUID> catIds,
			String sprintName);

	public int countAllNotInSprint(List<UUID> topicCatIds);

	public List<Topic> getAllInAccount(Account account);

	public List<TopicFieldComment> getTopicFieldComments(Topic topic, TopicField topicField);

	public TopicFieldComment getTopicFieldComment(UUID id);

	/**
	 * Declares the same template and URI exceptions as notifyTopicCommentUsers. Mentioned users
	 * arrive as one String, not a list.
	 */
	public TopicFieldComment addTopicComment(TopicFieldComment topicFieldComment, String mentionedUserIds) throws IOException, TemplateException, URISyntaxException;

	public void notifyTopicCommentUsers(TopicFieldComment topicFieldComment, String UniqueMentionedUserIds) throws IOException, TemplateException, URISyntaxException;

	public void deleteComment(TopicFieldComment topicFieldComment);

	public int countAllTopicCommentField(Topic topic, TopicField topicField);

	public List<TopicFieldComment> getTopicFieldCommentsPerPage(Topic topic, TopicField topicField, int pageIndex,
			int pageSize);

	public TopicFieldValue saveFieldValue(TopicFieldValue fi);

	public TopicFieldStatusListValue getTopicFieldStatusValue(Topic topic);

	/**
	 * The three field counters share one parameter shape: category, field, value, linked topic
	 * type ids, a from and to Timestamp range, user, sprint and session.
	 */
	public int countTopicFieldListValue(UUID topicCategoryId,
			UUID topicFieldId, UUID topicValueId, List<UUID> topicLinkedTopicTypeIds, java.sql.Timestamp convertedFrom,
			java.sql.Timestamp convertedTo, String userId, Sprint currentSprint, String sessionId);

	public int countEmptyFieldListValue(UUID topicCategoryId, UUID topicFieldId,
			UUID topicValueId, List<UUID> topicLinkedTopicTypeIds, java.sql.Timestamp convertedFrom,
			java.sql.Timestamp convertedTo, String userId, Sprint currentSprint, String sessionId);

	public int countTopicFieldStatusListValue(UUID topicCategoryId,
			UUID topicFieldId, UUID valueId, List<UUID> topicLinkedTopicTypeIds, java.sql.Timestamp convertedFrom,
			java.sql.Timestamp convertedTo, String userId, Sprint currentSprint, String sessionId);

	public String getTitle(Topic topic);

	public Topic getTopicByTopicFolderAndOrder(TopicFolder topicFolder, int order);

	/**
	 * The project-scoped overloads start here. They take userId and sessionId where the overloads
	 * above take a list of category ids.
	 */
	public List<Topic> getAllPerPageAndKeywordForSprintList(int pageIndex, int i, String srrchTerm, Project project,
			boolean showAllVersions, String sprintName, String sessionId);

	public int countAllByKeywordForSprintList(String srrchTerm, Project project, boolean showAllVersions,
			String userId, String sessionId);

	public List<Topic> getAllPerPageForSprintList(int pageIndex, int pageSize, Project currentProject,
			boolean showAllVersions, String sprintName, String sessionId);

	public int countAllForSprintList(Project project, boolean showAllVersions, String userId, String sessionId);

	public List<Topic> getAllPerPageAndKeywordNotInSprint(int pageIndex, int i, String srrchTerm, Project project,
			String userId, String sessionId);

	public int countAllByKeywordNotInSprint(String srrchTerm, Project project, String currentUserId, String sessionId);

	public List<Topic> getAllPerPageNotInSprintForSprintList(int pageIndex, int pageSize, Project project,
			String userId, String sessionId);

	/**
	 * Unlike its page partner, this count takes no sessionId.
	 */
	public int countAllNotInSprint(Project project, String userId);

	public int countAllByKeyword(String searchTerm, Project project, String userId);

	public List<Topic> getAllPerPage(int pageIndex, int pageSize, Project project, String userId, String sessionId,
			TopicOrder topicOrder);

	public int countAll(Project project, String userId);

	public List<Topic> getAllPerPageAndKeyword(int pageIndex, int i, String srrchTerm, Project currentProject,
			String userId, String sessionId,TopicOrder topicOrder);

	public TopicFieldScript getTopicFieldScript(Topic topic, TopicField topicField);

	public TopicFieldScript saveTopicScript(TopicFieldScript topicFieldScript);

	public void cloneTestRun(Topic topic, boolean cloneComments, boolean cloneMediaLinks, boolean cloneLinkedTopic,
			boolean keepParntTopicFolder, String clonePrefix, User currentUser, boolean keepOwnership,
			TopicCloneStatus topicCloneStatus);

	public void deleteMedias(List<Media> medias, Topic topic) throws IOException;

	public void deleteById(Topic topic);

	public void uploadTopicMedia(MediaTypes mediaTypes, InputStream fileContent, Media media, String newFileName, Topic topic,
			User userDetails) throws IOException;

	public Topic getPreviousTopic(Topic topic);

	public Topic getNextTopic(Topic topic);

	public void saveTopicComment(TopicFieldComment topicFieldComment);

	/**
	 * The flags are Boolean objects here, so null can be passed, unlike the primitive flags of
	 * cloneTestRun.
	 */
	public Topic cloneTopic(Topic topicToCopy, Boolean cloneComments, Boolean cloneMediaLinks,
			Boolean cloneLinkedTopic, Boolean keepParntTopicFolder, String clonePrefix, TopicFolder currentTopicFolder,
			String targetTopicIdentifier, User currentUser);

	public TopicCloneStatus saveTopicCloneStatus(TopicCloneStatus topicCloneStatus);

	public TopicCloneStatus getTopicCloneStatus(UUID id);

	/**
	 * Declares key, encoding and hashing exceptions, which every caller must handle or rethrow.
	 */
	public TopicCloneStatus cloneMultipleTopics(List<Topic> topics, Project destinationProject, TopicFolder destinationSubfolder,
			String destinationIdentifier, Boolean cloneComments, Boolean cloneMediaLinks, Boolean cloneLinkedTopic,
			Boolean keepParntTopicFolder, String clonePrefix, String userId, User currentUser, TopicCloneStatus topicCloneStatus,
			String apiToken)
					throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException;

	public List<TopicFieldPrivateUser> getTopicFieldPrivateUsers(Topic topic, TopicField topicField);

	public void deleteTopicPrivateUser(TopicFieldPrivateUser topicFieldPrivateUser);

	public List<Topic> getAllTopicsByProjectAndCategory(Project project, TopicCategory topicCategory);

	public TopicBulkEditStatus saveTopicEditStatus(TopicBulkEditStatus topicBulkEditStatus);

	public TopicBulkEditStatus getEditStatusById(UUID id);

	public Integer countAllByAccountAndTopicCategory(Account account, TopicCategory topicCategory);

	public List<Topic> getAllTopicsByProject(Project project);

	public Topic getByKeyAndAccountName(String currentTopicKey, String accountName);

	/**
	 * First of two steps. It returns the clone that cloneTestRunForWebhookSecondStep needs as its
	 * clonedTopic argument, so the steps must run in that order.
	 */
	public Topic cloneTestRunForWebhookFirstStep(Topic topic, TopicFolder parentTopicFolder, boolean cloneComments, boolean cloneMediaLinks,
			boolean cloneLinkedTopic, boolean keepParntTopicFolder, String clonePrefix, User currentUser,
			boolean keepOwnership, TopicCloneStatus topicCloneStatus);

	public void cloneTestRunForWebhookSecondStep(Topic topic, Topic clonedTopic, boolean cloneComments, boolean cloneMediaLinks,
			boolean cloneLinkedTopic, TopicCloneStatus topicCloneStatus, User currentUser);

	public Topic getLastTopicByTopicCategoryAndProject(String subtopicCategoryTag, Project projectSlug);

	public Topic getLastTopicByTopicCategoryAndAccountName(String categoryTag, String accountName);

	/**
	 * Topics are given as id strings, not entities. The TopicMoveStatus can be saved and fetched
	 * again with the two methods below.
	 */
	public void moveMutipleTopics(User currentUser, List<String> topicIds, TopicFolder targetTopicFolder,
			TopicMoveStatus topicMoveStatus);

	public TopicMoveStatus saveTopicMoveStatus(TopicMoveStatus topicMoveStatus);

	public TopicMoveStatus getTopicMoveStatus(UUID id);
}
