/*
 * JPA entity holding one language's title, reverse title and description for a topic link type.
 * The language and the owning link type are both required, lazily loaded joins. The foreign key to
 * the parent lives in this table, so topicLinkType must be set before saving.
 */
package com.ralvetro.qacoverage.persistence.topic.link.type.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Language;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_link_type_title")
public class TopicLinkTypeTitle extends AbstractEntity {

  @Column(name = "title")
  private String title;
  
  @Column(name = "reverse_title")
  private String reverseTitle;
  
  /**
   * Mapped to TEXT so descriptions are not held to the default string column length.
   */
  @Column(name = "description", columnDefinition = "TEXT")
  private String description;
  
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_Language_Id", nullable = false, insertable = true, updatable = true)
  private Language language;

  /**
   * Owning side of the parent's titles relation; the parent's list maps back to this field.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_Topic_Link_Type_Id", nullable = false, insertable = true, updatable = true)
  private TopicLinkType topicLinkType;

  public String getReverseTitle() {
    return reverseTitle;
  }

  public void setReverseTitle(String reverseTitle) {
    this.reverseTitle = reverseTitle;
  }

  /**
   * Sets the parent directly; the caller must still add the title to the parent's list for cascade
   * and orphan removal to apply.
   */
  public TopicLinkTypeTitle(String title, String reverseTitle, String description, Language language,
      TopicLinkType topicLinkType) {
    this.title = title;
    this.reverseTitle = reverseTitle;
    this.description = description;
    this.language = language;
    this.topicLinkType = topicLinkType;
  }

  /**
   * Leaves topicLinkType null. The parent's constructor or setTopicLinkTypeTitles fills it in, and
   * saving before then breaks the not-null join column.
   */
  public TopicLinkTypeTitle(String title, String reverseTitle, String description, Language language) {
    this.title = title;
    this.reverseTitle = reverseTitle;
    this.description = description;
    this.language = language;
  }

  public TopicLinkType getTopicLinkType() {
    return topicLinkType;
  }

  public void setTopicLinkType(TopicLinkType topicLinkType) {
    this.topicLinkType = topicLinkType;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Language getLanguage() {
    return language;
  }

  public void setLanguage(Language language) {
    this.language = language;
  }

  /**
   * No-arg constructor that JPA needs to build rows from the table.
   */
  public TopicLinkTypeTitle() {
    super();
  }
  
  
  
}
