/*
 * Maps a node in a folder tree that holds topics. Each folder must belong to a topic category, may
 * belong to a user and a project, and points to its parent, or to null at the root. Child folders
 * and topics are mapped from their own foreign keys and are cascaded with orphan removal. The
 * child getters return copies sorted by order. The recursive helpers walk the subtree below a
 * folder to count or gather topics, and getPath walks upward through the parents to build a
 * readable path.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_folder")
public class TopicFolder extends AbstractEntity {

	@Column(name = "title")
	private String title;

	/**
	 * Sort key for siblings: getChildrenTopicFolders sorts by this value in ascending order.
	 */
	@Column(name = "folder_order")
	private int order;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
	private User user;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Project_Id", nullable = true, insertable = true, updatable = true)
	private Project project;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Category_Id", nullable = false, insertable = true, updatable = true)
	private TopicCategory topicCategory;

	/**
	 * Null marks a root folder, and getPath stops climbing there, so the chain of parents must end
	 * in null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Folder_Id", nullable = true, insertable = true, updatable = true)
	private TopicFolder parentTopicFolder;

	/**
	 * This is the inverse side, so the child's parentTopicFolder decides the stored link. With
	 * orphanRemoval, a child taken out of this mapped list is deleted.
	 */
	@OneToMany(mappedBy = "parentTopicFolder", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TopicFolder> childrenTopicFolders = new ArrayList<TopicFolder>();
	
	@OneToMany(mappedBy = "folder", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Topic> topics = new ArrayList<Topic>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public TopicCategory getTopicCategory() {
		return topicCategory;
	}

	public void setTopicCategory(TopicCategory topicCategory) {
		this.topicCategory = topicCategory;
	}

	public TopicFolder getParentTopicFolder() {
		return parentTopicFolder;
	}

	public void setParentTopicFolder(TopicFolder parentTopicFolder) {
		this.parentTopicFolder = parentTopicFolder;
	}

	public List<TopicFolder> getChildrenTopicFolders() {
		// Builds a new sorted list, so adding to or removing from the result never changes the
		// mapped collection. Sorting a stream is stable, so children with equal order keep their
		// stored order.
		Comparator<TopicFolder> ascendingComparator = Comparator.comparing(TopicFolder::getOrder);
		return this.childrenTopicFolders.stream().sorted(ascendingComparator).collect(Collectors.toList());
	}

	public List<TopicFolder> getChildrenTopicFolders(String title) {
		Comparator<TopicFolder> ascendingComparator = Comparator.comparing(TopicFolder::getOrder);
		// The title match is case-sensitive. An empty title matches every child, because
		// contains("") is always true.
		return this.childrenTopicFolders.stream().sorted(ascendingComparator).filter(folder -> folder.getTitle().contains(title)).collect(Collectors.toList());
	}

	public void setChildrenTopicFolders(List<TopicFolder> childrenTopicFolders) {
		this.childrenTopicFolders = childrenTopicFolders;
	}

	/**
	 * Stores the given children list as the mapped collection, and leaves topics as the empty list
	 * set at its declaration.
	 */
	public TopicFolder(String title, int order, User user, Project project, TopicCategory topicCategory,
			TopicFolder parentTopicFolder, List<TopicFolder> childrenTopicFolders) {
		super();
		this.title = title;
		this.order = order;
		this.user = user;
		this.project = project;
		this.topicCategory = topicCategory;
		this.parentTopicFolder = parentTopicFolder;
		this.childrenTopicFolders = childrenTopicFolders;
	}
	
	/**
	 * Leaves childrenTopicFolders as the empty list set at its declaration.
	 */
	public TopicFolder(String title, int order, User user, Project project, TopicCategory topicCategory,
			TopicFolder parentTopicFolder) {
		super();
		this.title = title;
		this.order = order;
		this.user = user;
		this.project = project;
		this.topicCategory = topicCategory;
		this.parentTopicFolder = parentTopicFolder;
	}

	public List<Topic> getTopics() {
		return topics;
	}
	
	public int getTopicsCount(User connectedUser) {
		// Counts only this folder's own topics. A topic counts when it is the last version, its
		// type category name does not contain "SUB_", and it has no private users or is private
		// for connectedUser. Example: topics {last public, last private for another user, old
		// version} give 1.
		return (int) topics.stream().filter(t -> t.isLastVersion()  && !t.getTopicType().getTopicTypeCategory().getName().contains("SUB_")).filter(item -> item.getTopicPrivateUsers().isEmpty() || item.isPrivateFor(connectedUser)).count();
	}
	
	/**
	 * Adds to count the qualifying topics of every descendant, without the folder passed in and
	 * without the visibility filter. Example: a root whose child A has 2 qualifying topics and
	 * whose grandchild B has 1 gives countAllTopics(root, 0) = 3.
	 */
	public int countAllTopics(TopicFolder topicFolder, int count) {
		for (TopicFolder folder : topicFolder.getChildrenTopicFolders()) {
			count += folder.getTopics().stream().filter(t -> t.isLastVersion() && !t.getTopicType().getTopicTypeCategory().getName().contains("SUB_")).count();
			if (!topicFolder.childrenTopicFolders.isEmpty()) {
				count = countAllTopics(folder, count);
			}
		}
		return count;
	}

	public void setTopics(List<Topic> topics) {
		this.topics = topics;
	}

	public TopicFolder() {
		super();
	}
	
	/**
	 * Appends every topic of every descendant to the given list, unfiltered, and returns that same
	 * list. The folder passed in adds none of its own topics.
	 */
	public List<Topic> getAllTopics(TopicFolder topicFolder, List<Topic> topics) {
		for (TopicFolder folder : topicFolder.getChildrenTopicFolders()) {
			topics.addAll(folder.getTopics());
			if (!topicFolder.childrenTopicFolders.isEmpty()) {
				topics = getAllTopics(folder, topics);
			}
		}
		return topics;
	}
	
	/**
	 * Collects only from this folder's direct topics. Subfolders are not visited.
	 */
	public List<TestRunTestCase> getAllTestRunTestCases() {
		List<TestRunTestCase> testRunTestCases = new ArrayList<TestRunTestCase>();
		this.topics.forEach(topic -> {
			testRunTestCases.addAll(topic.getTestRunTestCases());
		});
		return testRunTestCases;
	}
	
	/**
	 * Prepends each ancestor's title with " / ". Example: C inside B inside root A gives "A / B /
	 * C".
	 */
	public String getPath() {
		String folderPath = this.getTitle();
		TopicFolder topicFolder = this;
		while (topicFolder.getParentTopicFolder() != null){
			folderPath = new StringBuilder(topicFolder.getParentTopicFolder().getTitle()).append(" / ").append(folderPath).toString();
			topicFolder = topicFolder.getParentTopicFolder();
		}
		return folderPath;
	}

}
