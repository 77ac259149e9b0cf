/*
 * Persists the state of a topic clone run and how many topics it has cloned, as a JPA entity that
 * takes its identity and shared columns from AbstractEntity.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.TopicCloneStatuses;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity(name = "qacoverage_topic_clone_status")
public class TopicCloneStatus extends AbstractEntity {

	/**
	 * The column holds the enum constant's name rather than its position, so renaming a
	 * TopicCloneStatuses constant leaves existing rows unreadable, while reordering the constants
	 * is harmless.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "clone_status")
	private TopicCloneStatuses status;

	@Column(name = "cloned_topics_number")
	private int clonedTopicsNumber;

	public TopicCloneStatuses getStatus() {
		return this.status;
	}

	public void setStatus(TopicCloneStatuses status) {
		this.status = status;
	}

	public int getClonedTopicsNumber() {
		return this.clonedTopicsNumber;
	}

	public void setClonedTopicsNumber(int clonedTopicsNumber) {
		this.clonedTopicsNumber = clonedTopicsNumber;
	}

	public TopicCloneStatus(TopicCloneStatuses status, int clonedTopicsNumber) {
		this.status = status;
		this.clonedTopicsNumber = clonedTopicsNumber;
	}

	/**
	 * JPA needs this constructor to build instances when loading rows; it leaves status null and
	 * the count at 0.
	 */
	public TopicCloneStatus() {
	}

}
