/*
 * Records the result of moving topics: a status value from TopicMoveStatuses and the number of
 * topics moved. It stores plain values and has no links to other entities.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.enums.TopicMoveStatuses;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity(name = "qacoverage_topic_move_status")
public class TopicMoveStatus extends AbstractEntity {

	/**
	 * Stored as the constant's name. Renaming a constant breaks existing rows, but reordering
	 * constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "move_status")
	private TopicMoveStatuses status;

	@Column(name = "moved_topics_number")
	private int movedTopicsNumber;

	public TopicMoveStatuses getStatus() {
		return status;
	}

	public void setStatus(TopicMoveStatuses status) {
		this.status = status;
	}

	public int getMovedTopicsNumber() {
		return movedTopicsNumber;
	}

	public void setMovedTopicsNumber(int movedTopicsNumber) {
		this.movedTopicsNumber = movedTopicsNumber;
	}

	public TopicMoveStatus(TopicMoveStatuses status, int movedTopicsNumber) {
		super();
		this.status = status;
		this.movedTopicsNumber = movedTopicsNumber;
	}

	/**
	 * Leaves status null and movedTopicsNumber at 0 until the setters run.
	 */
	public TopicMoveStatus() {
		super();
	}

}
