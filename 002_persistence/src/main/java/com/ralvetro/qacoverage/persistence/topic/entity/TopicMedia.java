/*
 * Links a Media item to a Topic, records the user who added it, and carries a visibility flag.
 * Every join column is nullable, so any of the three references may be absent.
 */
package com.ralvetro.qacoverage.persistence.topic.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_topic_media")
public class TopicMedia extends AbstractEntity {

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Topic_Id", nullable = true, insertable = true, updatable = true)
	private Topic topic;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_Media_Id", nullable = true, insertable = true, updatable = true)
	private Media media;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
	private User creator;
	
	/**
	 * Defaults to true both in Java and in the column definition. An object built with the no-arg
	 * constructor, and a row inserted without this column, are both visible.
	 */
	@Column(name = "is_visible", columnDefinition = "bit default 1")
	private boolean isVisible = true;
	
	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public TopicMedia(Topic topic, Media media, User creator, boolean isVisible) {
		super();
		this.topic = topic;
		this.media = media;
		this.creator = creator;
		this.isVisible = isVisible;
	}
	
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	/**
	 * Used by the persistence provider. isVisible keeps its initial value of true.
	 */
	public TopicMedia() {
	}

}
