/*
 * JPA entity for a topic with a key, version number, sort order and last-version flag, belonging
 * to an optional project, folder and category and a required type. Topics form a tree through
 * parentTopic and subTopics. Child collections such as field values, users, media, sprints,
 * comments, scripts, links and history are mapped by a back-reference on the child and cascade
 * every JPA operation, so persisting or removing a topic carries over to them. The add and remove
 * helpers set or clear that back-reference together with the list, because the child's reference
 * is what JPA writes. Some setters refill the existing list in place while others swap in the
 * caller's list.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.integration.azure.entity.AzureDevopsLink;
import com.ralvetro.qacoverage.persistence.integration.jira.entity.JiraLink;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunJenkinsConnection;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_topic")
public class Topic extends AbstractEntity {

	@Column(name = "topic_key")
	private String key;

	@Column(name = "version")
	private int version;

	@Column(name = "topic_order")
	private int order;

	/**
	 * A new Topic built with the no-arg constructor starts out as the last version; the column
	 * default only applies to rows inserted without this column.
	 */
	@Column(name = "is_last_version", columnDefinition = "bit default 0")
	private boolean isLastVersion = true;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
	private User user;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Project_Id", nullable = true, insertable = true, updatable = true)
	private Project project;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Folder_Id", nullable = true, insertable = true, updatable = true)
	private TopicFolder folder;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Category_Id", nullable = true, insertable = true, updatable = true)
	private TopicCategory topicCategory;

	/**
	 * topicType is the only many-to-one declared non-nullable, so a topic needs a type before it
	 * is flushed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Type_Id", nullable = false, insertable = true, updatable = true)
	private TopicType topicType;

	/**
	 * Self-reference to the parent topic; the FK_Topic_Id column is written from this field, not
	 * from the parent's subTopics list.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Id", nullable = true, insertable = true, updatable = true)
	private Topic parentTopic;

	@OneToMany(mappedBy = "parentTopic", cascade = CascadeType.ALL)
	private List<Topic> subTopics = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<TopicFieldValue> topicValues = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<TopicFieldUser> topicSelectedUsers = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<TopicMedia> topicMedias = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<SprintTopic> topicSelectedSprints = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<TopicFieldComment> topicComments = new ArrayList<>();

	/**
	 * Unlike the other collections this one has no cascade, so persisting or removing the topic
	 * does not carry over to its TestRunTestCase rows.
	 */
	@OneToMany(mappedBy = "testRun")
	private List<TestRunTestCase> testRunTestCases = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<TopicFieldScript> topicScripts = new ArrayList<>();

	/**
	 * Links where this topic is the linker; the next list holds links where it is the linked one,
	 * and both cascade, so removing a topic removes links at either end.
	 */
	@OneToMany(mappedBy = "topicLinker", cascade = CascadeType.ALL)
	private List<TopicTopicLink> topicTopicLinksForLinker = new ArrayList<>();

	@OneToMany(mappedBy = "topicLinked", cascade = CascadeType.ALL)
	private List<TopicTopicLink> topicTopicLinksForLinked = new ArrayList<>();

	/**
	 * The owning side is the connection's testRun field, so the connection must point back here
	 * for the join to be stored.
	 */
	@OneToOne(mappedBy = "testRun", cascade = CascadeType.ALL)
	private TestRunJenkinsConnection testRunJenkinsConnection = null;

	@OneToMany(mappedBy = "topicLinker", cascade = CascadeType.ALL)
	private List<JiraLink> jiraLinks = new ArrayList<>();

	@OneToMany(mappedBy = "topicLinker", cascade = CascadeType.ALL)
	private List<AzureDevopsLink> azureLinks = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<TopicFieldPrivateUser> topicPrivateUsers = new ArrayList<>();

	@OneToMany(mappedBy = "topic", cascade = CascadeType.ALL)
	private List<TopicFieldHistory> topicFieldHistos = new ArrayList<TopicFieldHistory>();

	/**
	 * Leaves parentTopic null and every child collection empty.
	 */
	public Topic(String key, int version, int order,
			User user, Project project,
			TopicFolder folder, TopicCategory topicCategory,
			TopicType topicType, boolean isLastVersion) {
		this.key = key;
		this.version = version;
		this.order = order;
		this.user = user;
		this.project = project;
		this.folder = folder;
		this.topicCategory = topicCategory;
		this.topicType = topicType;
		this.isLastVersion = isLastVersion;
	}

	public List<TestRunTestCase> getTestRunTestCases() {
		return testRunTestCases;
	}

	public void setTestRunTestCases(List<TestRunTestCase> testRunTestCases) {
		this.testRunTestCases = testRunTestCases;
	}

	public List<TopicFieldUser> getTopicSelectedUsers() {
		return topicSelectedUsers;
	}

	public void setTopicSelectedUsers(List<TopicFieldUser> topicSelectedUsers) {
		this.topicSelectedUsers = topicSelectedUsers;
	}

	/**
	 * The back-reference is set before adding because the child's topic field is what gets
	 * written; adding to the list alone would store nothing.
	 */
	public void addTopicFieldUser(TopicFieldUser topicFieldUser) {
		topicFieldUser.setTopic(this);
		getTopicSelectedUsers().add(topicFieldUser);
	}

	/**
	 * Without orphanRemoval the child row is not deleted; only its topic reference becomes null.
	 */
	public void removeTopicFieldUser(TopicFieldUser topicFieldUser) {
		topicFieldUser.setTopic(null);
		getTopicSelectedUsers().remove(topicFieldUser);
	}

	public void addTopicFieldPrivateUser(TopicFieldPrivateUser topicFieldPrivateUser) {
		topicFieldPrivateUser.setTopic(this);
		getTopicPrivateUsers().add(topicFieldPrivateUser);
	}

	public void removeTopicFieldPrivateUser(TopicFieldPrivateUser topicFieldPrivateUser) {
		topicFieldPrivateUser.setTopic(null);
		getTopicPrivateUsers().remove(topicFieldPrivateUser);
	}

	public List<TopicFieldPrivateUser> getTopicPrivateUsers() {
		return topicPrivateUsers;
	}

	public void setTopicPrivateUsers(List<TopicFieldPrivateUser> topicPrivateUsers) {
		this.topicPrivateUsers = topicPrivateUsers;
	}

	public TopicCategory getTopicCategory() {
		return topicCategory;
	}

	public void setTopicCategory(TopicCategory topicCategory) {
		this.topicCategory = topicCategory;
	}

	public List<TopicTopicLink> getTopicTopicLinksForLinker() {
		return topicTopicLinksForLinker;
	}

	public void setTopicTopicLinksForLinker(List<TopicTopicLink> topicTopicLinksForLinker) {
		this.topicTopicLinksForLinker = topicTopicLinksForLinker;
	}

	public List<TopicTopicLink> getTopicTopicLinksForLinked() {
		return topicTopicLinksForLinked;
	}

	public void setTopicTopicLinksForLinked(List<TopicTopicLink> topicTopicLinksForLinked) {
		this.topicTopicLinksForLinked = topicTopicLinksForLinked;
	}

	public List<TopicFieldValue> getTopicValues() {
		return topicValues;
	}

	public List<SprintTopic> getTopicSelectedSprints() {
		return topicSelectedSprints;
	}

	public void setTopicSelectedSprints(List<SprintTopic> topicSelectedSprints) {
		this.topicSelectedSprints = topicSelectedSprints;
	}

	public void addTopicFieldSprint(SprintTopic sprintTopic) {
		sprintTopic.setTopic(this);
		getTopicSelectedSprints().add(sprintTopic);
	}

	public void removeTopicFieldSprint(SprintTopic sprintTopic) {
		sprintTopic.setTopic(null);
		getTopicSelectedSprints().remove(sprintTopic);
	}

	/**
	 * Empties and refills the existing list instead of replacing it, so the instance JPA tracks
	 * stays in place; the entries removed by clear keep their old topic reference. The argument
	 * should not be the list returned by getTopicValues, because it would be emptied before being
	 * copied.
	 */
	public void setTopicValues(List<TopicFieldValue> topicValues) {
		this.topicValues.clear();
		this.topicValues.addAll(topicValues);
		this.topicValues.forEach(item -> item.setTopic(this));
	}

	public void addTopicFieldValue(TopicFieldValue topicFieldValue) {
		topicFieldValue.setTopic(this);
		getTopicValues().add(topicFieldValue);
	}

	public void removeTopicFieldValue(TopicFieldValue topicFieldValue) {
		topicFieldValue.setTopic(null);
		getTopicValues().remove(topicFieldValue);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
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

	public TopicFolder getFolder() {
		return folder;
	}

	public void setFolder(TopicFolder folder) {
		this.folder = folder;
	}

	public TopicType getTopicType() {
		return topicType;
	}

	public void setTopicType(TopicType topicType) {
		this.topicType = topicType;
	}

	public Topic getParentTopic() {
		return parentTopic;
	}

	public void setParentTopic(Topic parentTopic) {
		this.parentTopic = parentTopic;
	}

	// returns a sorted copy, not the mapped collection
	public List<Topic> getSubTopics() {
		// Stream.sorted is stable, so siblings with equal order keep their list order: orders [3,
		// 1, 3] come back as [1, 3, 3].
		Comparator<Topic> orderSort = Comparator.comparing(Topic::getOrder);
		return subTopics.stream().sorted(orderSort).collect(Collectors.toList());
	}

	/**
	 * Old children are detached first and new ones attached last, so a child present in both lists
	 * ends up with this topic as its parent.
	 */
	public void setSubTopics(List<Topic> subTopics) {
		this.subTopics.forEach(subTopic -> subTopic.setParentTopic(null));
		this.subTopics.clear();
		this.subTopics.addAll(subTopics);
		this.subTopics.forEach(subTopic -> subTopic.setParentTopic(this));
	}

	/**
	 * There is no duplicate check; adding the same topic twice leaves two entries in the list.
	 */
	public void addSubTopic(Topic subTopic) {
		this.subTopics.add(subTopic);
		subTopic.setParentTopic(this);
	}

	public void removeSubTopic(Topic subTopic) {
		this.subTopics.remove(subTopic);
		subTopic.setParentTopic(null);
	}

	public Topic() {
	}

	/**
	 * Derived through the project, which is nullable; a topic without a project throws
	 * NullPointerException here.
	 */
	public Account getAccount() {
		return this.project.getAccount();
	}

	public List<TopicMedia> getTopicMedias() {
		return topicMedias;
	}

	public void setTopicMedias(List<TopicMedia> topicMedias) {
		this.topicMedias = topicMedias;
	}

	/**
	 * Adds before setting the back-reference, the reverse of the other helpers; both links end up
	 * set all the same.
	 */
	public void addTopicMedia(TopicMedia topicMedia) {
		this.getTopicMedias().add(topicMedia);
		topicMedia.setTopic(this);
	}

	public void removeTopicMedia(TopicMedia topicMedia) {
		topicMedia.setTopic(null);
		this.getTopicMedias().remove(topicMedia);
	}

	public boolean isLastVersion() {
		return isLastVersion;
	}

	public void setLastVersion(boolean isLastVersion) {
		this.isLastVersion = isLastVersion;
	}

	/**
	 * Clears the list without clearing each SprintTopic's topic reference, unlike
	 * removeTopicFieldSprint; the removeAll methods below work the same way.
	 */
	public void clearTopicSelectedSprints() {
		this.topicSelectedSprints.clear();
	}

	public List<TopicFieldComment> getTopicComments() {
		return topicComments;
	}

	/**
	 * Links every comment to this topic, then adopts the caller's list itself as the mapped
	 * collection instead of copying it.
	 */
	public void setTopicComments(List<TopicFieldComment> topicComments) {
		for (TopicFieldComment topicFieldComment : topicComments) {
			topicFieldComment.setTopic(this);
		}
		this.topicComments = topicComments;
	}

	public void addTopicComment(TopicFieldComment topicFieldComment) {
		topicFieldComment.setTopic(this);
		this.topicComments.add(topicFieldComment);
	}

	public void removeTopicComment(TopicFieldComment topicFieldComment) {
		topicFieldComment.setTopic(null);
		this.topicComments.remove(topicFieldComment);
	}

	// folders from the topic's own folder up to the root
	public List<LinkedHashMap<String, String>> getFolderPath() {
		// Each entry is a LinkedHashMap, so folderId comes before folderName when iterated; a
		// topic in folder B under root A yields [B, A], and a topic without a folder yields an
		// empty list.
		List<LinkedHashMap<String, String>> returnedList = new ArrayList<>();

	    TopicFolder topicFolder = this.getFolder();
	    while (topicFolder != null) {
	        LinkedHashMap<String, String> folderPath = new LinkedHashMap<>();
	        folderPath.put("folderId", topicFolder.getId().toString());
	        folderPath.put("folderName", topicFolder.getTitle());
	        returnedList.add(folderPath);

	        // The walk ends only at a folder with no parent, so the folder hierarchy must not loop
	        // back on itself.
	        topicFolder = topicFolder.getParentTopicFolder();
	    }
	    return returnedList;
	}

	public List<TopicFieldScript> getTopicScripts() {
		return topicScripts;
	}

	public void setTopicScripts(List<TopicFieldScript> topicScripts) {
		for (TopicFieldScript topicFieldScript : topicScripts) {
			topicFieldScript.setTopic(this);
		}
		this.topicScripts = topicScripts;
	}

	public void addTopicFieldScript(TopicFieldScript topicFieldScript) {
		topicFieldScript.setTopic(this);
		this.topicScripts.add(topicFieldScript);
	}

	public void removeTopicFieldScript(TopicFieldScript topicFieldScript) {
		topicFieldScript.setTopic(null);
		this.topicScripts.remove(topicFieldScript);
	}

	public TestRunJenkinsConnection getTestRunJenkinsConnection() {
		return testRunJenkinsConnection;
	}

	/**
	 * The argument must not be null because its back-reference is set first; use
	 * removeTestRunJenkinsConnection to detach instead.
	 */
	public void setTestRunJenkinsConnection(TestRunJenkinsConnection testRunJenkinsConnection) {
		testRunJenkinsConnection.setTestRun(this);
		this.testRunJenkinsConnection = testRunJenkinsConnection;
	}

	/**
	 * Safe to call when no connection is set; it just leaves the field null.
	 */
	public void removeTestRunJenkinsConnection() {
		if (this.testRunJenkinsConnection != null) {
			this.testRunJenkinsConnection.setTestRun(null);
		}
		this.testRunJenkinsConnection = null;
	}

	public List<JiraLink> getJiraLinks() {
		return jiraLinks;
	}

	/**
	 * Clears the managed list in place, then points each new link at this topic before adding it.
	 */
	public void setJiraLinks(List<JiraLink> jiraLinks) {
		this.jiraLinks.clear();
		 jiraLinks.forEach(jiraLink -> jiraLink.setTopicLinker(this));
		this.jiraLinks.addAll(jiraLinks);
	}

	/**
	 * Appends to the current links without clearing them, unlike setJiraLinks.
	 */
	public void addJiraLinks(List<JiraLink> jiraLinks) {
		 jiraLinks.forEach(jiraLink -> jiraLink.setTopicLinker(this));
		this.jiraLinks.addAll(jiraLinks);
	}
	
	public void addAzureLinks(List<AzureDevopsLink> azureLinks) {
		azureLinks.forEach(azureLink -> azureLink.setTopicLinker(this));
		this.azureLinks.addAll(azureLinks);
	}

	public List<AzureDevopsLink> getAzureLinks() {
		return azureLinks;
	}

	public void setAzureLinks(List<AzureDevopsLink> azureLinks) {
		this.azureLinks.clear();
		azureLinks.forEach(azureLink -> azureLink.setTopicLinker(this));
		this.azureLinks.addAll(azureLinks);
	}
	
	public void removeAllTopicMedias() {
		this.topicMedias.clear();
	}
	
	public void removeAllTopicValues() {
		this.topicValues.clear();;
	}
	
	public void removeAllTopicUsers() {
		this.topicSelectedUsers.clear();
	}
	
	public void removeAllTopicPrivateUsers() {
		this.topicPrivateUsers.clear();
	}

	public List<TopicFieldHistory> getTopicFieldHistos() {
		return topicFieldHistos;
	}
	
	public void removeAllTopicFieldHistos() {
		this.topicFieldHistos.clear();
	}

	public void setTopicFieldHistos(List<TopicFieldHistory> topicFieldHistos) {
		this.topicFieldHistos = topicFieldHistos;
	}

	/**
	 * True when any private-user entry's selected user isEqualTo the given user; a topic with no
	 * private users returns false.
	 */
	public boolean isPrivateFor(User connectedUser) {
		return this.topicPrivateUsers.stream()
				.map(TopicFieldPrivateUser::getSelectedUser)
				.filter(user -> user.isEqualTo(connectedUser))
				.findAny()
				.isPresent();
	}
	
}
