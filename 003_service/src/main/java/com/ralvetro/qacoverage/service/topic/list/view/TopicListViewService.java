/*
 * Declares operations on per-user, per-project topic list views and their ordered columns. They
 * build and save a default view for a topic category, delete or fetch a stored view, read its
 * columns, and find columns that point at a given field. The four generate…DefaultListView methods
 * each extend a column list the caller has already started, rather than creating their own.
 */
package com.ralvetro.qacoverage.service.topic.list.view;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListView;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface TopicListViewService {

	/**
	 * licenseType and machineId decide how the category name is read. The checked crypto
	 * exceptions come from hashing that name with the machine id.
	 */
	public void generateDefaultListView(User user, Project project, TopicCategory topicCategory, String licenseType, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException;

	/**
	 * Removes the connected user's view for this project and category, if one exists.
	 */
	public void deleteTopicListView(User connectedUser, Project project, TopicCategory topicCategory);
	
	public TopicListView getTopicsListView(User connectedUser, String topicCategory, Project project);
	
	public void save(TopicListView topicListView);
	
	/**
	 * order is the last order value already used. New columns continue after it and are appended
	 * to the given list, which is returned.
	 */
	public List<TopicListViewColumn> generateTestRunDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, String categoryName);
	
	/**
	 * Follows the same order contract as the test run variant. The user and project role also
	 * decide which linked-item columns are added.
	 */
	public List<TopicListViewColumn> generateBacklogDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, User user, UserProjectRole projectRole, String categoryName);
	
	public List<TopicListViewColumn> generateTestCaseDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, User user, UserProjectRole projectRole, String categoryName);
	
	public List<TopicListViewColumn> generateRequirementDefaultListView(Project project, int order, List<TopicListViewColumn> listViewColumns, User user, UserProjectRole projectRole, String categoryName);
	
	/**
	 * Returns the columns that reference the given field, within views whose project id is in the
	 * given set.
	 */
	public List<TopicListViewColumn> getByTopicFieldIdAndProjectIn(TopicField topicField, Set<UUID> projectUsingField);

	/**
	 * Takes license data as well because the category name may first have to be hashed before the
	 * stored view can be found.
	 */
	public List<TopicListViewColumn> getTopicsListViewColumns(User connectedUser, String topicCategory, Project project, String licenseType, String machineId) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException;
	
}
