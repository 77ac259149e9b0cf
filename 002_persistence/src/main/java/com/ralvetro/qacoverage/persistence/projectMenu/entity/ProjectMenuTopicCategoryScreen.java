/*
 * Maps one screen entry under a project menu category, linking it to a topic type screen and
 * giving it its own visibility flag and position. Its projectMenuTopicCategory field is the owning
 * side of the category's screen list, so this field decides the foreign key written for the row.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity(name = "qacoverage_project_menu_topic_category_screen")
public class ProjectMenuTopicCategoryScreen extends AbstractEntity {

    /**
     * When Hibernate generates the schema, OnDelete makes it declare this foreign key with ON
     * DELETE CASCADE. Deleting a category row, including through a native delete, then removes its
     * screens in the database.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "FK_Project_Menu_Topic_Category_Id", nullable = true, insertable = true, updatable = true)
    private ProjectMenuTopicCategory projectMenuTopicCategory;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Type_Screen_Id", nullable = true, insertable = true, updatable = true)
    private TopicTypeScreen topicTypeScreen;

    /**
     * The column default of 1 only applies to inserts that leave the column out; an instance made
     * with the no-arg constructor holds false until setVisible is called.
     */
    @Column(name = "is_visible", columnDefinition = "bit default 1 ")
    private boolean isVisible;

    /**
     * Position among the screens of the same category; the category's screen getters sort by it.
     */
    @Column(name = "menu_category_screen_order")
    private int order;

    public ProjectMenuTopicCategoryScreen(ProjectMenuTopicCategory projectMenuTopicCategory, TopicTypeScreen topicTypeScreen,
                                          int order, boolean isVisible) {
        this.projectMenuTopicCategory = projectMenuTopicCategory;
        this.topicTypeScreen = topicTypeScreen;
        this.order = order;
        this.isVisible = isVisible;
    }

    /**
     * Leaves the owning category null; the category's constructors and
     * setProjectMenuTopicCategoryScreens fill it in.
     */
    public ProjectMenuTopicCategoryScreen(TopicTypeScreen topicTypeScreen,
                                          int order, boolean isVisible) {
        this.topicTypeScreen = topicTypeScreen;
        this.order = order;
        this.isVisible = isVisible;
    }

    public ProjectMenuTopicCategory getProjectMenuTopicCategory() {
        return projectMenuTopicCategory;
    }

    public void setProjectMenuTopicCategory(ProjectMenuTopicCategory projectMenuTopicCategory) {
        this.projectMenuTopicCategory = projectMenuTopicCategory;
    }

    public TopicTypeScreen getTopicTypeScreen() {
        return topicTypeScreen;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    public void setTopicTypeScreen(TopicTypeScreen topicTypeScreen) {
        this.topicTypeScreen = topicTypeScreen;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ProjectMenuTopicCategoryScreen(){};
}
