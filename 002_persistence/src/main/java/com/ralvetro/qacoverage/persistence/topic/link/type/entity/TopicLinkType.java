/*
 * JPA entity for a kind of link between topics within one account, with display settings, category
 * and media associations, and a title per language. Titles are owned children: every operation
 * cascades to them, and a title dropped from the list is deleted. For that reason the list
 * instance is kept and edited in place, which the setter does. Each title also points back to its
 * type, and both the constructor and the setter set that back-reference so the foreign key is
 * written.
 */
package com.ralvetro.qacoverage.persistence.topic.link.type.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_link_type")
public class TopicLinkType extends AbstractEntity {

  @Column(name = "color")
  private String color;
  
  @Column(name = "is_default", columnDefinition = "bit")
  private boolean isDefault;
  
  @Column(name = "is_active", columnDefinition = "bit")
  private boolean isActive;
  
  /**
   * Mapped to link_type_order because ORDER is a reserved SQL word.
   */
  @Column(name = "link_type_order")
  private int order;
  
  @Column(name = "link_type")
  private String linkType;
  
  /**
   * Required: the join column is not nullable, so a type cannot be saved without an account.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_Account_Id", nullable = false, insertable = true, updatable = true)
  private Account account;

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_Avatar_Id", nullable = true, insertable = true, updatable = true)
  private Avatar avatar;
  
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_Media_Id", nullable = true, insertable = true, updatable = true)
  private Media icon;
  
  /**
   * Owning side of the many-to-many, with no mappedBy, so rows in the join table follow edits to
   * this list.
   */
  @ManyToMany
  @JoinTable(
          name = "qacoverage_topic_link_type_topic_category",
          joinColumns = @JoinColumn(name = "topic_link_type_id", referencedColumnName = "id"),
          inverseJoinColumns = @JoinColumn(name = "topic_category_id", referencedColumnName = "id")
  )
  private List<TopicCategory> topicCategories = new ArrayList<>();
  
  /**
   * Kept apart from icon: addIcon and removeMedia change only this list and leave the single icon
   * reference as it is.
   */
  @ManyToMany
  @JoinTable(
          name = "qacoverage_topic_link_type_media",
          joinColumns = @JoinColumn(name = "topic_link_type_id", referencedColumnName = "id"),
          inverseJoinColumns = @JoinColumn(name = "media_id", referencedColumnName = "id")
  )
  private List<Media> linkTypeMedias = new ArrayList<>();
  
  /**
   * Inverse side, mapped by the title's topicLinkType field. Persist, merge and remove cascade to
   * the titles, and a title taken out of this list is deleted.
   */
  @OneToMany(mappedBy = "topicLinkType", cascade = CascadeType.ALL,  orphanRemoval = true)
  private List<TopicLinkTypeTitle> topicLinkTypeTitles = new ArrayList<>();

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public boolean isActive() {
    return isActive;
  }

  public void setActive(boolean isActive) {
    this.isActive = isActive;
  }

  

  public List<TopicCategory> getTopicCategories() {
    return topicCategories;
  }

  public void setTopicCategories(List<TopicCategory> topicCategories) {
    this.topicCategories = topicCategories;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public Account getAccount() {
    return account;
  }

  public void setAccount(Account account) {
    this.account = account;
  }

  public Avatar getAvatar() {
    return avatar;
  }

  public void setAvatar(Avatar avatar) {
    this.avatar = avatar;
  }

  public Media getIcon() {
    return icon;
  }

  public void setIcon(Media icon) {
    this.icon = icon;
  }

  public List<Media> getLinkTypeMedias() {
    return linkTypeMedias;
  }

  public void setLinkTypeMedias(List<Media> linkTypeMedias) {
    this.linkTypeMedias = linkTypeMedias;
  }

  public List<TopicLinkTypeTitle> getTopicLinkTypeTitles() {
    return topicLinkTypeTitles;
  }
  
  /**
   * Matches the language code without regard to case, so "EN" finds "en". When nothing matches it
   * returns the first title, so the list must hold at least one. Filtering loads each title's lazy
   * language.
   */
  public TopicLinkTypeTitle getTopicLinkTypeTitle(String langCode) {
    Optional<TopicLinkTypeTitle> titleByLang = this.topicLinkTypeTitles.stream().filter(
        title -> title.getLanguage().getCode().equalsIgnoreCase(langCode)).findFirst();
    return titleByLang.isPresent() ? titleByLang.get() : this.topicLinkTypeTitles.get(0);
  }

  /**
   * Copies into the existing list instead of replacing it, because orphan removal tracks that
   * collection instance. If the same list is passed, clear is skipped, since it would empty the
   * list before addAll; null simply clears it. The loop then points every title back at this type.
   */
  public void setTopicLinkTypeTitles(List<TopicLinkTypeTitle> topicLinkTypeTitles) {
    if (topicLinkTypeTitles != this.topicLinkTypeTitles) {
      this.topicLinkTypeTitles.clear();
      if (topicLinkTypeTitles != null) {
        this.topicLinkTypeTitles.addAll(topicLinkTypeTitles);
      }
    }
    for (TopicLinkTypeTitle topicLinkTypeTitle : this.topicLinkTypeTitles) {
      topicLinkTypeTitle.setTopicLinkType(this);
    }
  }

  /**
   * Unlike the setter, this takes the given lists as they are without copying. It loops over the
   * titles to set their owner, so the titles list must not be null.
   */
  public TopicLinkType(String color, boolean isDefault, boolean isActive, String type, int order,
      Account account, Avatar avatar, Media icon, List<TopicCategory> topicCategories,
      List<TopicLinkTypeTitle> topicLinkTypeTitles) {
    this.color = color;
    this.isDefault = isDefault;
    this.isActive = isActive; 
    this.order = order;
    this.account = account;
    this.avatar = avatar;
    this.icon = icon;
    this.linkType = type;
    this.topicCategories = topicCategories;
    this.topicLinkTypeTitles = topicLinkTypeTitles;
    
    for (TopicLinkTypeTitle topicLinkTypeTitle: topicLinkTypeTitles) {
      topicLinkTypeTitle.setTopicLinkType(this);
    }
  }

  /**
   * Appends even when the media is already present, because the list does not reject repeats.
   */
  public void addIcon(Media media) {
    this.linkTypeMedias.add(media);    
  } 

  /**
   * No-arg constructor for JPA; all three collections start empty.
   */
  public TopicLinkType() {
    super();
  }

  /**
   * Removes the first element equal to media by equals and does nothing if it is absent.
   */
  public void removeMedia(Media media) {
    this.linkTypeMedias.remove(media);
  }

  public String getLinkType() {
    return linkType;
  }

  public void setLinkType(String linkType) {
    this.linkType = linkType;
  }
  
}
