/*
 * JPA entity for a saved topic filter: a named query string with a sort field and direction. An
 * owner, a project and a topic category may optionally scope it. All three links are lazy,
 * nullable many-to-one joins, so they must be read while the session is open. The isPublic and
 * isVisible flags have defaults in both the Java initialisers and the column definitions, so new
 * objects and new rows agree.
 */
package com.ralvetro.qacoverage.persistence.topic.filter.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_topic_filter")
public class TopicFilter extends AbstractEntity {
  
  @Column(name = "name")
  private String name;
  
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
  private User owner;
  
  /**
   * The Java default of true matches the column default of 1, so a filter built with the no-arg
   * constructor is public unless set otherwise.
   */
  @Column(name = "is_public", columnDefinition = "bit default 1")
  private boolean isPublic = true;
  
  /**
   * Defaults to hidden in both places, so a filter is only marked visible by an explicit setter
   * call or by the full constructor.
   */
  @Column(name = "is_visible", columnDefinition = "bit default 0")
  private boolean isVisible = false;
  
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_Project_Id", nullable = true, insertable = true, updatable = true)
  private Project project;
  
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "FK_Topic_Category_Id", nullable = true, insertable = true, updatable = true)
  private TopicCategory topicCategory;
  
  /**
   * Mapped to MEDIUMTEXT rather than the default string column type, so long query text fits.
   */
  @Column(name = "query", columnDefinition = "MEDIUMTEXT")
  private String query;
  
  /**
   * Name of the field that sorts the results, paired with orderDirection; neither value is checked
   * here.
   */
  @Column(name = "order_field")
  private String orderField;
  
  @Column(name = "order_direction")
  private String orderDirection;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public User getOwner() {
    return owner;
  }

  public void setOwner(User owner) {
    this.owner = owner;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }

  public boolean isVisible() {
    return isVisible;
  }

  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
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

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  /**
   * Sets every mapped field of its own, and the last argument fills orderDirection. The flag
   * arguments replace the initialiser defaults.
   */
  public TopicFilter(String name, User owner, boolean isPublic, boolean isVisible, Project project,
      TopicCategory topicCategory, String query, String orderField, String diretionOrder) {
    this.name = name;
    this.owner = owner;
    this.isPublic = isPublic;
    this.isVisible = isVisible;
    this.project = project;
    this.topicCategory = topicCategory;
    this.query = query;    
    this.orderField = orderField;
    this.orderDirection = diretionOrder;
  }

  public String getOrderField() {
    return orderField;
  }

  public void setOrderField(String orderField) {
    this.orderField = orderField;
  }

  public String getOrderDirection() {
    return orderDirection;
  }

  public void setOrderDirection(String orderDirection) {
    this.orderDirection = orderDirection;
  }

  /**
   * No-arg constructor that JPA needs to build rows; it leaves isPublic true and isVisible false.
   */
  public TopicFilter() {
    super();
  }
  
  
}
