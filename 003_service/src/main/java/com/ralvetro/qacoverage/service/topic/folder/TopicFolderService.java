/*
 * Declares the operations on topic folders, which are scoped by a project and a topic category and
 * sit under an optional parent folder. Sibling folders carry an integer order, and several of the
 * queries select siblings before, after or between given positions in that order.
 */
package com.ralvetro.qacoverage.service.topic.folder;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;

import java.util.List;
import java.util.UUID;

public interface TopicFolderService {

	List<TopicFolder> getAllByProjectAndTopicCategory(Project project, TopicCategory topicCategory);

	List<TopicFolder> getAllRootFoldersByProjectAndTopicCategory(Project project, TopicCategory topicCategory);

	/**
	 * Looks up one folder by its id.
	 */
	TopicFolder get(UUID folderId);

	TopicFolder save(TopicFolder newRootTopicFolder);

	/**
	 * Returns the highest order among the children of the given parent.
	 */
	int getLastFolderOrderByParentTopicFolder(TopicCategory topicCategory, Project project, TopicFolder parentTopicFolder);

	List<TopicFolder> getTopicFoldersUnderParentAfterSelected(TopicCategory topicCategory, Project project,
			TopicFolder parentTopicFolder, TopicFolder topicFolder);

	/**
	 * Deletes a folder; the string parameter names the topic category.
	 */
	void delete(TopicFolder topicFolder, String topicCategory);

	List<TopicFolder> getTopicFoldersBeforeSelected(TopicCategory topicCategory, Project project, TopicFolder selectedParentFodlerTF,
			TopicFolder selectedTopicFolderTF);

	List<TopicFolder> getTopicFoldersBetweenSelected(TopicCategory topicCategory, Project project,
			TopicFolder selectedTopicFolderTF, TopicFolder afterTopicFolderTF);

	List<TopicFolder> getTopicFoldersByParentFolderAndTopicCategoryAndProject(TopicFolder parentTopicFolder,
			TopicCategory topicCategory, Project project);

	List<TopicFolder> getAllRootFoldersByProjectAndTopicCategoryAndKeyword(Project project, TopicCategory topicCategory,
			String search);

	List<TopicFolder> getAllInAccount(Account account);

	/**
	 * Deletes only the folder itself.
	 */
	void delete(TopicFolder topicFolder);


}
