/*
 * Models one category entry inside a project menu schema. It holds its position, the linked topic
 * category, and two owned child collections: per-language titles and screens. The children hold
 * the foreign key, so every constructor and collection setter stamps this instance onto each child
 * before storing the list. Persisting the category then cascades to the children, and children
 * dropped from the lists are deleted through orphan removal. Screen reads return fresh lists
 * sorted by each screen's order, while the title getter returns the live list.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_project_menu_topic_category")
public class ProjectMenuTopicCategory extends AbstractEntity {

    /**
     * Position of this category within its schema; the category repository's range queries filter
     * and sort on this value.
     */
    @Column(name = "menu_category_order")
    private int order;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Menu_Schema_Id", nullable = false)
    private ProjectMenuSchema projectMenuSchema;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Topic_Category_Id", nullable = false)
    private TopicCategory topicCategory;

    /**
     * These children belong to this entity: ALL cascades saves and deletes, and orphanRemoval
     * deletes a title once it leaves this list, so after the entity is managed the list instance
     * is edited in place rather than replaced.
     */
    @OneToMany(mappedBy = "projectMenuTopicCategory", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProjectMenuTopicCategoryTitle> projectMenuTopicCategoryTitles = new ArrayList<ProjectMenuTopicCategoryTitle>();

    @OneToMany(mappedBy = "projectMenuTopicCategory", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens = new ArrayList<ProjectMenuTopicCategoryScreen>();

    /**
     * Uses the caller's lists as the backing collections without copying them, after pointing each
     * element back at this category so its foreign key is written on insert.
     */
    public ProjectMenuTopicCategory(int order, ProjectMenuSchema projectMenuSchema, TopicCategory topicCategory, List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens,
                                    List<ProjectMenuTopicCategoryTitle> projectMenuTopicCategoryTitles) {
        this.order = order;
        this.projectMenuSchema = projectMenuSchema;
        this.topicCategory = topicCategory;
        for (ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen:projectMenuTopicCategoryScreens){
            projectMenuTopicCategoryScreen.setProjectMenuTopicCategory(this);
        }
        this.projectMenuTopicCategoryScreens = projectMenuTopicCategoryScreens;
        for (ProjectMenuTopicCategoryTitle projectMenuTopicCategoryTitle: projectMenuTopicCategoryTitles) {
            projectMenuTopicCategoryTitle.setProjectMenuTopicCategory(this);
        }
        this.projectMenuTopicCategoryTitles = projectMenuTopicCategoryTitles;
    }

    public ProjectMenuTopicCategory(int order, ProjectMenuSchema projectMenuSchema, TopicCategory topicCategory, List<ProjectMenuTopicCategoryTitle> projectMenuTopicCategoryTitles) {
        this.order = order;
        this.projectMenuSchema = projectMenuSchema;
        this.topicCategory = topicCategory;
        for (ProjectMenuTopicCategoryTitle projectMenuTopicCategoryTitle: projectMenuTopicCategoryTitles) {
            projectMenuTopicCategoryTitle.setProjectMenuTopicCategory(this);
        }
        this.projectMenuTopicCategoryTitles = projectMenuTopicCategoryTitles;
    }

    /**
     * Leaves the schema unset and the screen list empty; because the schema join column is not
     * nullable, setProjectMenuSchema has to be called before persisting.
     */
    public ProjectMenuTopicCategory(int order, TopicCategory topicCategory, List<ProjectMenuTopicCategoryTitle> projectMenuTopicCategoryTitles) {
        this.order = order;
        this.topicCategory = topicCategory;
        for (ProjectMenuTopicCategoryTitle projectMenuTopicCategoryTitle: projectMenuTopicCategoryTitles) {
            projectMenuTopicCategoryTitle.setProjectMenuTopicCategory(this);
        }
        this.projectMenuTopicCategoryTitles = projectMenuTopicCategoryTitles;
    }

    /**
     * Same as the title-only form plus screens; the schema is still unset here and must be set
     * before a flush.
     */
    public ProjectMenuTopicCategory(int order, TopicCategory topicCategory, List<ProjectMenuTopicCategoryTitle> projectMenuTopicCategoryTitles, List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens) {
        this.order = order;
        this.topicCategory = topicCategory;
        for (ProjectMenuTopicCategoryTitle projectMenuTopicCategoryTitle: projectMenuTopicCategoryTitles) {
            projectMenuTopicCategoryTitle.setProjectMenuTopicCategory(this);
        }
        this.projectMenuTopicCategoryTitles = projectMenuTopicCategoryTitles;
        for (ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen: projectMenuTopicCategoryScreens) {
            projectMenuTopicCategoryScreen.setProjectMenuTopicCategory(this);
        }
        this.projectMenuTopicCategoryScreens = projectMenuTopicCategoryScreens;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ProjectMenuSchema getProjectMenuSchema() {
        return projectMenuSchema;
    }

    public void setProjectMenuSchema(ProjectMenuSchema projectMenuSchema) {
        this.projectMenuSchema = projectMenuSchema;
    }

    public TopicCategory getTopicCategory() {
        return topicCategory;
    }

    public void setTopicCategory(TopicCategory topicCategory) {
        this.topicCategory = topicCategory;
    }

    /**
     * Returns a new list sorted ascending by screen order, so orders 3, 1, 2 come back as 1, 2, 3,
     * and equal orders keep their stored sequence because the stream sort is stable. Adding to or
     * removing from the result does not change the entity.
     */
    public List<ProjectMenuTopicCategoryScreen> getProjectMenuTopicCategoryScreens() {
        Comparator<ProjectMenuTopicCategoryScreen> ascendingComparator = Comparator.comparing( ProjectMenuTopicCategoryScreen::getOrder);
        return projectMenuTopicCategoryScreens.stream().sorted(ascendingComparator).collect(Collectors.toList());
    }

    public void setProjectMenuTopicCategoryScreens(List<ProjectMenuTopicCategoryScreen> projectMenuTopicCategoryScreens) {
        // Copies first so that passing this entity's own list is not emptied by the clear below.
        // Clear and addAll keep the same collection instance, which orphan removal needs, and
        // screens missing from the new list are deleted at flush.
        List<ProjectMenuTopicCategoryScreen> newScreens = new ArrayList<ProjectMenuTopicCategoryScreen>(projectMenuTopicCategoryScreens);
        this.projectMenuTopicCategoryScreens.clear();
        this.projectMenuTopicCategoryScreens.addAll(newScreens);
        for (ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen:newScreens){
            projectMenuTopicCategoryScreen.setProjectMenuTopicCategory(this);
        }
    }

    /**
     * Appends without setting the screen's back-reference, so the caller must already have set
     * projectMenuTopicCategory on the screen for its foreign key to be written.
     */
    public void addProjectMenuTopicCategoryScreens(ProjectMenuTopicCategoryScreen projectMenuTopicCategoryScreen) {
        this.projectMenuTopicCategoryScreens.add(projectMenuTopicCategoryScreen);
    }

    public ProjectMenuTopicCategory () {
    };

    /**
     * Matches the linked screen's name case-sensitively and returns the first match in list order,
     * or null when none matches.
     */
    public ProjectMenuTopicCategoryScreen getProjectMenuTopicCategoryScreen (String name){
        return this.projectMenuTopicCategoryScreens.stream().filter(item -> item.getTopicTypeScreen().getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Removal goes by equals; with orphan removal, the screen row is deleted at the next flush.
     */
    public void deleteTopicCategoryScreen(ProjectMenuTopicCategoryScreen menuTopicCategoryScreen){
        this.projectMenuTopicCategoryScreens.remove(menuTopicCategoryScreen);
    }

    public List<ProjectMenuTopicCategoryTitle> getProjectMenuTopicCategoryTitles() {
        return projectMenuTopicCategoryTitles;
    }

    public ProjectMenuTopicCategoryTitle getProjectMenuTopicCategoryTitle(String langCode) {
        // Language codes match ignoring case, so "EN" finds a title stored as "en".
        Optional<ProjectMenuTopicCategoryTitle> titleByLang = this.projectMenuTopicCategoryTitles.stream().filter(title -> title.getLanguage().getCode().equalsIgnoreCase(langCode)).findFirst();
        // Without a match, falls back to the first title in list order; with an empty title list,
        // get(0) throws IndexOutOfBoundsException.
        return titleByLang.isPresent()? titleByLang.get():this.projectMenuTopicCategoryTitles.get(0);
    }

    public void setProjectMenuTopicCategoryTitles(List<ProjectMenuTopicCategoryTitle> projectMenuTopicCategoryTitles) {
        // The copy matters here because the getter returns the live list. Without it,
        // setProjectMenuTopicCategoryTitles(getProjectMenuTopicCategoryTitles()) would clear the
        // argument too and end with zero titles.
        List<ProjectMenuTopicCategoryTitle> newTitles = new ArrayList<ProjectMenuTopicCategoryTitle>(projectMenuTopicCategoryTitles);
        for (ProjectMenuTopicCategoryTitle projectMenuTopicCategoryTitle: newTitles) {
            projectMenuTopicCategoryTitle.setProjectMenuTopicCategory(this);
        }
        this.projectMenuTopicCategoryTitles.clear();
        this.projectMenuTopicCategoryTitles.addAll(newTitles);
    }

    public List<ProjectMenuTopicCategoryScreen> getVisibleProjectMenuTopicCategoryScreens() {
        Comparator<ProjectMenuTopicCategoryScreen> ascendingComparator = Comparator.comparing( ProjectMenuTopicCategoryScreen::getOrder);
        // Drops hidden screens before sorting, so the result is the visible subset of
        // getProjectMenuTopicCategoryScreens in the same order.
        return projectMenuTopicCategoryScreens.stream().filter(item -> item.isVisible()).sorted(ascendingComparator).collect(Collectors.toList());
    }

    /**
     * Clearing the managed list makes orphan removal delete every title row at the next flush.
     */
    public void removeAllTopicCategoryTitles() {
        this.projectMenuTopicCategoryTitles.clear();
    }

    public void removeAllTopicCategoryScreens() {
        this.projectMenuTopicCategoryScreens.clear();
    }
}
