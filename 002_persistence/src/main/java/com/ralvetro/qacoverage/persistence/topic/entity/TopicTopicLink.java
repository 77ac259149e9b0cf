/*
 * Records a directed, typed link from one topic, the linker, to another, the linked, with a
 * TopicLinkType that classifies it. All three join columns are non-null, so every reference must
 * be set before the row is written.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_topic_to_topic_link")
public class TopicTopicLink extends AbstractEntity {

	/**
	 * Mapped one-to-one, while topicLinked is many-to-one. Many links may point to the same linked
	 * topic.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Linker_Id", nullable = false, insertable = true, updatable = true)
	private Topic topicLinker;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Linked_Id", nullable = false, insertable = true, updatable = true)
	private Topic topicLinked;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Link_Type_Id", nullable = false, insertable = true, updatable = true)
	private TopicLinkType topicLinkType;

	public Topic getTopicLinker() {
		return topicLinker;
	}

	public void setTopicLinker(Topic topicLinker) {
		this.topicLinker = topicLinker;
	}

	public Topic getTopicLinked() {
		return topicLinked;
	}

	public void setTopicLinked(Topic topicLinked) {
		this.topicLinked = topicLinked;
	}

	public TopicLinkType getTopicLinkType() {
		return topicLinkType;
	}

	public void setTopicLinkType(TopicLinkType topicLinkType) {
		this.topicLinkType = topicLinkType;
	}

	public TopicTopicLink(Topic topicLinker, Topic topicLinked, TopicLinkType topicLinkType) {
		super();
		this.topicLinker = topicLinker;
		this.topicLinked = topicLinked;
		this.topicLinkType = topicLinkType;
	}

	/**
	 * Used by the persistence provider. All three references start null and must be set before
	 * persisting, because their columns are declared non-nullable.
	 */
	public TopicTopicLink() {
	}

}
