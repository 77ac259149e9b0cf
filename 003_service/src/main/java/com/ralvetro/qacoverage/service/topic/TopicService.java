/*
 * Declares the topic operations of the service layer: paged listing and counting of topics,
 * sub-topics, attachments and comments; topic keys and versions; field values, users, comments and
 * scripts; cloning and moving with caller-supplied status records; and filtered field-value
 * counts. Most page queries have an int count method with a similar parameter list. Two families
 * of list methods exist side by side: one keyed on lists of folder ids, the other on a project
 * plus category name strings.
 */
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
 * A page query and the count beside it often take different parameters, so check both when adding
 * a filter to either.
 */
public interface TopicService {

	/**
	 * Count partner of getAllPerPageAndKeyword. That query also takes topicCategory and topicOrder,
	 * which this count never receives and so cannot depend on.
	 */
	public int countAllByKeyword(String searchTerm, List<UUID> topicFolders, User currentUser);

	/**
	 * Overload keyed on a list of folder ids. The project-based overload further down takes a
	 * project instead.
	 */
	public List<Topic> getAllPerPage(int pageIndex, int pageSize, List<UUID> topicFolders, String topicCategory,
			TopicOrder topicOrder);

	/**
	 * Takes the current User, which its page partner getAllPerPage does not, so the total can
	 * depend on the user while the page cannot.
	 */
	public int countAll(List<UUID> topicFolders, User currentUser);

	/**
	 * Entity-based overload; another getFieldValues below takes the topic and field ids as UUIDs
	 * instead.
	 */
	public List<TopicFieldValue> getFieldValues(Topic topic, TopicField topicField);

	public List<Topic> getAllPerPageAndKeyword(int pageIndex, int pageSize, String searchTerm, List<UUID> topicFolders,
			String topicCategory, TopicOrder topicOrder);

	/**
	 * Returns an int order position for a parent folder; getLastTopicOrderByParentTopic is the
	 * counterpart for a parent Topic.
	 */
	public int getLastTopicOrderByParentTopicFolder(TopicFolder parentTopicFolder);

	/**
	 * Receives both a TopicCategory entity and a separate categoryName String, while
	 * generateSubTopicKey takes only the entity.
	 */
	public String generateTopicKey(Project project, TopicCategory topicCategory, String categoryName);

	public Topic save(Topic topic);

	public Topic get(UUID id);

	/**
	 * Unlike deleteById, this takes a category name and declares IOException, so callers must handle I/O
	 * failure.
	 */
	public void delete(Topic topic, String topicCategory) throws IOException;

	/**
	 * These three return lists positioned relative to a selected topic; the between variant takes
	 * both a current and a target topic.
	 */
	public List<Topic> getTopicsUnderParentAfterSelected(Topic selectedTopic);

	public List<Topic> getTopicsBeforeSelected(Topic selectedTopic);

	public List<Topic> getTopicsBetweenSelected(Topic current, Topic target);

	/**
	 * Use the returned Topic; getlastVersionIncremented later takes such a previously incremented
	 * topic as its argument.
	 */
	public Topic incrementVersion(Topic topic);

	public List<TopicFieldUser> getTopicFieldSelectedUsers(Topic topic, TopicField topicField);

	/**
	 * Identifies one topic by key, int version and account name; getListByKeyAndAccountName drops
	 * the version and returns a list.
	 */
	public Topic getByKeyAndVersionAndAccountName(String key, int version, String accountName);

	/**
	 * This delete and the next one take the field value or field user entity itself, not an id.
	 */
	public void deleteTopicFieldValue(TopicFieldValue topicFieldValue);

	public void deleteTopicSelectedUser(TopicFieldUser topicFieldUser);

	/**
	 * The topic id comes first and the field id second; both are UUIDs, so swapping them still
	 * compiles.
	 */
	public List<TopicFieldUser> getFieldUsers(UUID topicId, UUID topicFieldId);

	public List<TopicFieldValue> getFieldValues(UUID topicId, UUID topicFieldId);

	/**
	 * Returns a single TopicFieldValue for a topic and field id pair, where getFieldValues returns
	 * a list.
	 */
	public TopicFieldValue getFieldValueStr(UUID topicId, UUID fieldId);

	public List<Topic> getListByKeyAndAccountName(String key, String accountName);

	public int getLastTopicOrderByParentTopic(Topic parentTopic);

	/**
	 * The sub-topic page queries take a pageIndex with limit or pageSize; their counts take only
	 * the keyword or the parent topic.
	 */
	public List<Topic> getAllSubTopicsPerPageAndKeyword(int pageIndex, int limit, String search, Topic parentTopic);

	public int countAllSubTopicsByKeyword(String keyword, Topic parentTopic);

	public int countAllSubTopics(Topic parentTopic);

	public List<Topic> getAllSubTopicsPerPage(int pageIndex, int pageSize, Topic parentTopic);

	/**
	 * Returns the TopicMedia joining the Media to the Topic, with the owner and visibility flag
	 * supplied by the caller.
	 */
	public TopicMedia addAttachment(Media media, Topic topic, User owner, boolean isVisible);

	public List<TopicMedia> getAttachmentsByTopicPerPage(int pageIndex, int limit, Topic topic);

	public int countAllAttachments(Topic topic);

	/**
	 * This lookup and getTopicMediaByMediaId both take a bare UUID named id, so the type system
	 * cannot tell which kind of id a caller passes.
	 */
	public TopicMedia getTopicMedia(UUID id);

	public void deleteTopicMedia(TopicMedia topicMedia);

	public TopicMedia getTopicMediaByMediaId(UUID id);

	public List<Topic> getSubTopicsInTopicAfterSelected(Topic selectedTopic);

	/**
	 * Counts by project and category entities; getAllTopicsByProjectAndCategory returns a list for
	 * the same two arguments.
	 */
	public int countAllTopicsByProjectAndCategory(Project project, TopicCategory topicCategory);

	/**
	 * Keyword page of attachments; countAllAttachmentsByKeyword takes the same topic and keyword
	 * without paging.
	 */
	public List<TopicMedia> getAttachmentsByTopicAndKeywordPerPage(int pageIndex, int limit, Topic topic, String search);

	public int countAllAttachmentsByKeyword(Topic topic, String keyword);

	public Topic getlastVersionIncremented(Topic previousIncrementedTopic);

	public String generateSubTopicKey(Project project, TopicCategory topicCategory);

	/**
	 * The count partners of the sprint-list queries take no topicCategory, so their totals cannot
	 * depend on it.
	 */
	public List<Topic> getAllPerPageAndKeywordForSprintList(int pageIndex, int limit, String search, List<UUID> folderIds,
			boolean isLinkedToCompletedSprint, String topicCategory);

	/**
	 * Folder-based sprint-list count: the search, folders and completed-sprint flag are the same
	 * as in its page partner.
	 */
	public int countAllByKeywordForSprintList(String search, List<UUID> topicFolders, boolean isLinkedToCompletedSprint);

	public List<Topic> getAllPerPageForSprintList(int pageIndex, int pageSize, List<UUID> topicFolders,
			boolean isLinkedToCompletedSprint, String topicCategory);

	public int countAllForSprintList(List<UUID> folderIds, boolean isLinkedToCompletedSprint);

	/**
	 * The not-in-sprint family takes no isLinkedToCompletedSprint flag, unlike the sprint-list
	 * queries.
	 */
	public List<Topic> getAllPerPageAndKeywordNotInSprint(int pageIndex, int limit, String search, List<UUID> folderIds,
			String topicCategory);

	public int countAllByKeywordNotInSprint(String search, List<UUID> topicFolders);

	public List<Topic> getAllPerPageNotInSprintForSprintList(int pageIndex, int pageSize, List<UUID> topicFolders,
			String topicCategory);

	public int countAllNotInSprint(List<UUID> folderIds);

	/**
	 * Takes an Account entity; countAllByAccountAndTopicCategory further down counts per account
	 * and category.
	 */
	public List<Topic> getAllInAccount(Account account);

	/**
	 * Unpaged comment list; getTopicFieldCommentsPerPage and countAllTopicCommentField give the
	 * paged form for the same topic and field.
	 */
	public List<TopicFieldComment> getTopicFieldComments(Topic topic, TopicField topicField);

	public TopicFieldComment getTopicFieldComment(UUID id);

	/**
	 * Declares the same template and URI exceptions as notifyTopicCommentUsers.
	 */
	public TopicFieldComment addTopicComment(TopicFieldComment topicFieldComment, String topicCategoryName) throws IOException, TemplateException, URISyntaxException;

	/**
	 * Takes the category as a name String rather than a TopicCategory entity.
	 */
	public void notifyTopicCommentUsers(TopicFieldComment topicFieldComment, String topicCategoryName) throws IOException, TemplateException, URISyntaxException;

	public void deleteComment(TopicFieldComment topicFieldComment);

	public int countAllTopicCommentField(Topic topic, TopicField topicField);

	/**
	 * The parameter order differs from the other page queries: topic and field come before
	 * pageIndex and pageSize.
	 */
	public List<TopicFieldComment> getTopicFieldCommentsPerPage(Topic topic, TopicField topicField, int pageIndex,
			int pageSize);

	/**
	 * Returns a TopicFieldValue; deleteTopicFieldValue above takes one to delete.
	 */
	public TopicFieldValue saveFieldValue(TopicFieldValue fieldValue);

	/**
	 * Takes only the topic and no field, returning a single status value.
	 */
	public TopicFieldStatusListValue getTopicFieldStatusValue(Topic topic);

	/**
	 * The three field counters share one parameter shape: value or field, category, project,
	 * topic type ids, a start and end Timestamp range, date reference, sprint and interval reference.
	 */
	public int countTopicFieldListValue(UUID topicFieldListValue,
			UUID topicCategoryId, UUID projectId, List<UUID> topicTypeIds, java.sql.Timestamp criteriaStartDate,
			java.sql.Timestamp criteriaEndDate, String dateReference, Sprint sprint, String intervalReference);

	/**
	 * Takes a field id where the other two counters take a list value id.
	 */
	public int countEmptyFieldListValue(UUID topicFieldId, UUID topicCategoryId,
			UUID projectId, List<UUID> topicTypeIds, java.sql.Timestamp criteriaStartDate,
			java.sql.Timestamp criteriaEndDate, String dateReference, Sprint sprint, String intervalReference);

	/**
	 * Status-list counterpart of countTopicFieldListValue, with the same filter parameters.
	 */
	public int countTopicFieldStatusListValue(UUID topicFieldStatusListValue,
			UUID topicCategoryId, UUID projectId, List<UUID> topicTypeIds, java.sql.Timestamp criteriaStartDate,
			java.sql.Timestamp criteriaEndDate, String dateReference, Sprint sprint, String intervalReference);

	public String getTitle(Topic topic);

	/**
	 * Looks up a topic by folder and int order position, the same kind of value
	 * getLastTopicOrderByParentTopicFolder returns.
	 */
	public Topic getTopicByTopicFolderAndOrder(TopicFolder topicFolder, int order);

	/**
	 * The project-scoped overloads start here. They take a project and category names where the
	 * overloads above take a list of folder ids.
	 */
	public List<Topic> getAllPerPageAndKeywordForSprintList(int pageIndex, int limit, String search, Project project,
			boolean isLinkedToCompletedSprint, String topicCategory, String onPremiseCat);

	/**
	 * Unlike the folder-based sprint counts, this one takes topicCategory and onPremiseCat,
	 * matching its page partner.
	 */
	public int countAllByKeywordForSprintList(String search, Project project, boolean isLinkedToCompletedSprint,
			String topicCategory, String onPremiseCat);

	public List<Topic> getAllPerPageForSprintList(int pageIndex, int pageSize, Project currentProject,
			boolean isLinkedToCompletedSprint, String topicCategory, String onPremiseCat);

	public int countAllForSprintList(Project project, boolean isLinkedToCompletedSprint, String topicCategory, String onPremiseCat);

	public List<Topic> getAllPerPageAndKeywordNotInSprint(int pageIndex, int limit, String search, Project project,
			String topicCategory, String onPremiseCat);

	public int countAllByKeywordNotInSprint(String search, Project project, String topicCategory, String onPremiseCat);

	public List<Topic> getAllPerPageNotInSprintForSprintList(int pageIndex, int pageSize, Project project,
			String topicCategory, String onPremiseCat);

	/**
	 * Unlike its page partner, this count takes no topicCategory.
	 */
	public int countAllNotInSprint(Project project, String onPremiseCat);

	/**
	 * Takes topicCategory but no onPremiseCat, while its page partner getAllPerPageAndKeyword
	 * takes both plus a TopicOrder.
	 */
	public int countAllByKeyword(String searchTerm, Project project, String topicCategory);

	/**
	 * Takes topicCategory and onPremiseCat, while its count partner countAll receives only
	 * onPremiseCat.
	 */
	public List<Topic> getAllPerPage(int pageIndex, int pageSize, Project project, String topicCategory, String onPremiseCat,
			TopicOrder topicOrder);

	public int countAll(Project project, String onPremiseCat);

	public List<Topic> getAllPerPageAndKeyword(int pageIndex, int limit, String search, Project currentProject,
			String topicCategory, String onPremiseCat,TopicOrder topicOrder);

	/**
	 * Returns the script of one field on one topic; saveTopicScript takes a TopicFieldScript and
	 * returns one.
	 */
	public TopicFieldScript getTopicFieldScript(Topic topic, TopicField topicField);

	public TopicFieldScript saveTopicScript(TopicFieldScript topicFieldScript);

	/**
	 * Returns nothing; the caller supplies the TopicCloneStatus, which saveTopicCloneStatus and
	 * getTopicCloneStatus save and reload by id.
	 */
	public void cloneTestRun(Topic topic, boolean cloneTestCases, boolean cloneLinkedTickets, boolean cloneJenkinsConnection,
			boolean cloneAssignees, String topicCategory, User currentUser, boolean cloneAttachments,
			TopicCloneStatus topicCloneStatus);

	/**
	 * Takes several media for one topic and declares IOException, so an I/O failure reaches the
	 * caller.
	 */
	public void deleteMedias(List<Media> medias, Topic topic) throws IOException;

	/**
	 * Takes a Topic entity, not an id, and declares no checked exception, unlike delete.
	 */
	public void deleteById(Topic topic);

	/**
	 * Receives the file content as an InputStream together with a working directory string and the
	 * Media record, and declares IOException.
	 */
	public void uploadTopicMedia(MediaTypes mediaTypes, InputStream fileContent, Media media, String workingDir, Topic topic,
			User userDetails) throws IOException;

	public Topic getPreviousTopic(Topic topic);

	public Topic getNextTopic(Topic topic);

	/**
	 * Returns void and declares no checked exceptions, unlike addTopicComment.
	 */
	public void saveTopicComment(TopicFieldComment topicFieldComment);

	/**
	 * Uses boxed Boolean flags, unlike cloneTestRun's primitive booleans, so a caller can pass
	 * null; the target folder and a title prefix are passed explicitly.
	 */
	public Topic cloneTopic(Topic topicToCopy, Boolean cloneTestScript, Boolean cloneSubTaks,
			Boolean cloneTraceability, Boolean cloneAttachment, String topicCategory, TopicFolder topicFolder,
			String titlePrefix, User currentUser);

	public TopicCloneStatus saveTopicCloneStatus(TopicCloneStatus topicCloneStatus);

	public TopicCloneStatus getTopicCloneStatus(UUID id);

	/**
	 * Declares InvalidKeyException, UnsupportedEncodingException and NoSuchAlgorithmException,
	 * which callers must handle; takes both a userId String and the current User, and both
	 * clonePrefix and titlePrefix.
	 */
	public TopicCloneStatus cloneMultipleTopics(List<Topic> topics, Project destinationProject, TopicFolder destinationSubfolder,
			String topicCategory, Boolean cloneTestScript, Boolean cloneSubTaks, Boolean cloneTraceability,
			Boolean cloneAttachment, String clonePrefix, String userId, User currentUser, TopicCloneStatus topicCloneStatus,
			String titlePrefix)
					throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException;

	/**
	 * Private-user counterpart of getTopicFieldSelectedUsers, with its own delete below.
	 */
	public List<TopicFieldPrivateUser> getTopicFieldPrivateUsers(Topic topic, TopicField topicField);

	public void deleteTopicPrivateUser(TopicFieldPrivateUser topicFieldPrivateUser);

	public List<Topic> getAllTopicsByProjectAndCategory(Project project, TopicCategory topicCategory);

	/**
	 * Bulk-edit status is saved and reloaded by id, in the same pattern as the clone and move
	 * statuses.
	 */
	public TopicBulkEditStatus saveTopicEditStatus(TopicBulkEditStatus topicBulkEditStatus);

	public TopicBulkEditStatus getEditStatusById(UUID id);

	/**
	 * Returns a boxed Integer where the other counts return int, so a null result is possible by
	 * type and needs a check before unboxing.
	 */
	public Integer countAllByAccountAndTopicCategory(Account account, TopicCategory topicCategory);

	public List<Topic> getAllTopicsByProject(Project project);

	/**
	 * Like getByKeyAndVersionAndAccountName but without a version, still returning one Topic.
	 */
	public Topic getByKeyAndAccountName(String currentTopicKey, String accountName);

	/**
	 * First of two steps: it returns a Topic, which the second step takes as clonedTopic together
	 * with the original topic.
	 */
	public Topic cloneTestRunForWebhookFirstStep(Topic topic, TopicFolder destinationFolder, boolean cloneTestCases, boolean cloneLinkedTickets,
			boolean cloneJenkinsConnection, boolean cloneAssignees, String topicCategory, User currentUser,
			boolean cloneAttachments, TopicCloneStatus topicCloneStatus);

	/**
	 * Takes fewer flags than the first step, with no Jenkins connection or attachment flag; both
	 * steps receive a TopicCloneStatus.
	 */
	public void cloneTestRunForWebhookSecondStep(Topic topic, Topic clonedTopic, boolean cloneTestCases, boolean cloneLinkedTickets,
			boolean cloneAssignees, TopicCloneStatus topicCloneStatus, User currentUser);

	/**
	 * This method and the next find the last topic of a category by name, scoped either by a
	 * Project entity or by an account name.
	 */
	public Topic getLastTopicByTopicCategoryAndProject(String topicCategoryName, Project project);

	public Topic getLastTopicByTopicCategoryAndAccountName(String topicCategoryName, String accountName);

	/**
	 * Topic ids arrive as Strings, unlike the UUID ids used elsewhere; saveTopicMoveStatus and
	 * getTopicMoveStatus save and reload the supplied TopicMoveStatus.
	 */
	public void moveMutipleTopics(User currentUser, List<String> topicIds, TopicFolder targetTopicFolder,
			TopicMoveStatus topicMoveStatus);

	public TopicMoveStatus saveTopicMoveStatus(TopicMoveStatus topicMoveStatus);

	public TopicMoveStatus getTopicMoveStatus(UUID id);
}
