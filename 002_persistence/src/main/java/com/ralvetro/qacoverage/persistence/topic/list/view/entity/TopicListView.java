/*
 * JPA entity for a saved topic list layout that owns its column entries and is tied to a required
 * topic category and, optionally, to a user and a project. The column side holds the foreign key,
 * so every method that takes columns first points each one back at this view; without that, the
 * column rows would be saved unlinked. The list cascades with orphan removal, so columns dropped
 * from it are deleted when the persistence context flushes.
 */
package com.ralvetro.qacoverage.persistence.topic.list.view.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_topic_list_view")
public class TopicListView extends AbstractEntity {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Id", nullable = true, insertable = true, updatable = true)
    private Project project;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Category_Id", nullable = false, insertable = true, updatable = true)
    private TopicCategory topicCategory;

    /**
     * Initialised so the add methods also work on a view built with the no-arg constructor.
     */
    @OneToMany(mappedBy = "topicListView", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<TopicListViewColumn> topicListViewColumns = new ArrayList<>();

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

    public TopicCategory getTopicCategory() {
        return topicCategory;
    }

    public void setTopicCategory(TopicCategory topicCategory) {
        this.topicCategory = topicCategory;
    }

    /**
     * The given list itself becomes the managed collection and must not be null, and later adds go
     * into the caller's list.
     */
    public TopicListView(User user, Project project, TopicCategory topicCategory, List<TopicListViewColumn> topicListViewColumns) {
        this.user = user;
        this.project = project;
        this.topicCategory = topicCategory;

        for (TopicListViewColumn topicListViewColumn : topicListViewColumns) {
            topicListViewColumn.setTopicListView(this);
        }
        this.topicListViewColumns = topicListViewColumns;
    }

    public List<TopicListViewColumn> getTopicListViewColumns() {
        return topicListViewColumns;
    }

    /**
     * Links each column to this view, then replaces the contents of the existing list rather than the list object.
     */
    public void setTopicListViewColumns(List<TopicListViewColumn> topicListViewColumns) {
        // Copying first keeps the columns when the caller passes this view's own list, which
        // clear() would otherwise empty before addAll().
        List<TopicListViewColumn> newColumns = new ArrayList<>(topicListViewColumns);
        for (TopicListViewColumn topicListViewColumn : newColumns) {
            topicListViewColumn.setTopicListView(this);
        }
        this.topicListViewColumns.clear();
        this.topicListViewColumns.addAll(newColumns);
    }

    /**
     * Needed by JPA to create instances when loading rows.
     */
    public TopicListView() {
    }

    public void addTopicListViewColumn(TopicListViewColumn topicListViewColumn) {
        topicListViewColumn.setTopicListView(this);
        this.topicListViewColumns.add(topicListViewColumn);
    }

    /**
     * Clears the current columns before adding the given ones, so this replaces rather than
     * appends, and the cleared columns become orphans.
     */
    public void addAllTopicListViewColumns(List<TopicListViewColumn> topicListViewColumns) {
        for (TopicListViewColumn topicListViewColumn : topicListViewColumns) {
            topicListViewColumn.setTopicListView(this);
        }
        this.topicListViewColumns.clear();
        this.topicListViewColumns.addAll(topicListViewColumns);
    }
}
