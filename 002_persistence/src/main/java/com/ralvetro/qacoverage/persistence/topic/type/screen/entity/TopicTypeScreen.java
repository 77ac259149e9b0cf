/*
 * JPA entity for a named screen configuration that ties together one topic type, one topic screen
 * and one account, each as a required, lazily loaded foreign key. It owns its
 * ProjectMenuTopicCategoryScreen children. Because of cascade ALL with orphan removal, saving or
 * deleting this entity saves or deletes those children. Taking a child out of the list deletes its
 * row at flush.
 */
package com.ralvetro.qacoverage.persistence.topic.type.screen.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_type_screen")
public class TopicTypeScreen extends AbstractEntity {

	@Column(name = "name")
	private String name;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Type_Id", nullable = false, insertable = true, updatable = true)
	private TopicType topicType;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Screen_Id", nullable = false, insertable = true, updatable = true)
	private TopicScreen topicScreen;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Account_Id", nullable = false, insertable = true, updatable = true)
	private Account account;

	/**
	 * Starts as an empty list so that add and clear work on instances built by either constructor.
	 * mappedBy puts the foreign key on each child's topicTypeScreen field, so that field must also
	 * point back here.
	 */
	@OneToMany(mappedBy = "topicTypeScreen", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens = new ArrayList<>();

	public TopicTypeScreen(String name, TopicType topicType, TopicScreen topicScreen, Account account) {
		super();
		this.name = name;
		this.topicType = topicType;
		this.topicScreen = topicScreen;
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TopicType getTopicType() {
		return topicType;
	}

	public void setTopicType(TopicType topicType) {
		this.topicType = topicType;
	}

	public TopicScreen getTopicScreen() {
		return topicScreen;
	}

	public void setTopicScreen(TopicScreen topicScreen) {
		this.topicScreen = topicScreen;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public TopicTypeScreen() {
		super();
	}

	public List<ProjectMenuTopicCategoryScreen> getProjectMenuTopicCategoryScreens() {
		return projectMenuTopicCategoryScreens;
	}

	public void setProjectMenuTopicCategoryScreens(List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens) {
		this.projectMenuTopicCategoryScreens = projectMenuTopicCategoryScreens;
	}

	/**
	 * Appends the child without setting its back-reference. The caller must set the child's
	 * topicTypeScreen for the link to be written.
	 */
	public void addProjectMenuTopicCategoryScreens(ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen) {
		this.projectMenuTopicCategoryScreens.add(projectMenuTopicCategoryScreen);
	}

	/**
	 * With orphan removal, clearing the list deletes every child row at the next flush.
	 */
	public void removeAllMenuTypeScreens() {
		this.projectMenuTopicCategoryScreens.clear();
	}

}
