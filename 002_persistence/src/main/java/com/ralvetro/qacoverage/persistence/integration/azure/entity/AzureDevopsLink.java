/*
 * JPA entity that links a Topic to an Azure DevOps work item, identified by an integer id, and
 * typed by a TopicLinkType.
 */
package com.ralvetro.qacoverage.persistence.integration.azure.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name="qacoverage_integration_topic_to_azure_devops_link")
public class AzureDevopsLink extends AbstractEntity {
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Link_Type_Id",  nullable = false , insertable = true, updatable = true)
	private TopicLinkType topicLinkType;
	
	/**
	 * The join column is non-nullable, but neither constructor sets topicLinker, so setTopicLinker
	 * must be called before the entity is persisted.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Linker_Id",  nullable = false , insertable = true, updatable = true)
	private Topic topicLinker ;
	
	/**
	 * Plain int column; a link built with the no-argument constructor holds 0 until setWorkItemId
	 * is called.
	 */
	private int workItemId;

	public AzureDevopsLink() {
		super();
	}

	public AzureDevopsLink(final TopicLinkType topicLinkType,final int workItemId) {
		super();		
		this.topicLinkType=topicLinkType;
		this.workItemId = workItemId;
	}

	
	public TopicLinkType getTopicLinkType() {
		return topicLinkType;
	}

	public void setTopicLinkType(final TopicLinkType topicLinkType) {
		this.topicLinkType = topicLinkType;
	}

	
	public Topic getTopicLinker() {
		return topicLinker;
	}

	public void setTopicLinker(final Topic topicLinker) {
		this.topicLinker = topicLinker;
	}

	public int getWorkItemId() {
		return workItemId;
	}

	public void setWorkItemId(final int workItemId) {
		this.workItemId = workItemId;
	}

	
}
