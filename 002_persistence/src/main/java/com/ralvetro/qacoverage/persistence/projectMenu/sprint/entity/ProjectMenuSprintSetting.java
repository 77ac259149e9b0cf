/*
 * JPA entity for a project's sprint settings. It holds a default sprint length and working days as
 * strings, an active flag, an optional one-to-one ProjectMenuSchema, and two owned child
 * collections: sprint sources and board columns. Both collections cascade and remove orphans, so
 * the setters and remove methods edit the existing list instances in place, and a removed element
 * has its row deleted on flush. Columns come back sorted by order on each read.
 * setProjectMenuSprintColumns and the source-taking constructor set the children's back-reference
 * to this setting; the add methods and setProjectMenuSprintSources do not.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuSchema;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_project_menu_sprint_setting")
public class ProjectMenuSprintSetting extends AbstractEntity {

    @Column(name = "default_sprint_length")
    private String defaultSprintLength;

    @Column(name = "working_days")
    private String workingDays;

    @Column(name = "is_active", columnDefinition = "bit")
    private boolean isActive;

    /**
     * Cascade ALL on this one-to-one makes persisting, merging or deleting a setting do the same
     * to its schema; the join column is nullable, so a setting may have no schema.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.ALL})
    @JoinColumn(name = "FK_Project_Menu_Schema_Id", nullable = true, insertable = true, updatable = true)
    private ProjectMenuSchema projectMenuSchema;

    /**
     * Inverse side; the foreign key is each source's projectMenuSprintSetting field, and
     * orphanRemoval deletes sources dropped from this list.
     */
    @OneToMany(mappedBy = "projectMenuSprintSetting", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProjectMenuSprintSource> projectMenuSprintSources = new ArrayList<>();

    /**
     * Inverse side for columns; each column's projectMenuSprintSetting field holds the non-null
     * foreign key.
     */
    @OneToMany(mappedBy = "projectMenuSprintSetting", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProjectMenuSprintColumn> projectMenuSprintColumns = new ArrayList<>();

    public String getDefaultSprintLength() {
        return defaultSprintLength;
    }

    public void setDefaultSprintLength(String defaultSprintLength) {
        this.defaultSprintLength = defaultSprintLength;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public ProjectMenuSchema getProjectMenuSchema() {
        return projectMenuSchema;
    }

    public void setProjectMenuSchema(ProjectMenuSchema projectMenuSchema) {
        this.projectMenuSchema = projectMenuSchema;
    }

    /**
     * Returns the mapped list itself, unlike getProjectMenuSprintColumns, so edits to the result
     * change the persisted collection.
     */
    public List<ProjectMenuSprintSource> getProjectMenuSprintSources() {
        return this.projectMenuSprintSources;
    }

    /**
     * Maps each source link to its SprintSource and then to that source's topic category, keeping
     * list order and duplicates; a link whose SprintSource is null throws NullPointerException
     * here.
     */
    public List<TopicCategory> getUsedTopicCategories() {
        return this.projectMenuSprintSources.stream()
                .map(ProjectMenuSprintSource::getSprintSource)
                .map(SprintSource::getTopicCategory)
                .collect(Collectors.toList());
    }

    public void setProjectMenuSprintSources(List<ProjectMenuSprintSource> projectMenuSprintSources) {
        // Copies the argument first, so passing the current list still works; clearing before
        // copying would empty both. Keeping the same list instance lets orphan removal delete
        // sources that are no longer present. The new sources' back-references are not set here.
        List<ProjectMenuSprintSource> newSources = new ArrayList<>(projectMenuSprintSources);
        this.projectMenuSprintSources.clear();
        this.projectMenuSprintSources.addAll(newSources);
    }

    /**
     * Adds to this side only; the source already has to point to this setting for its foreign key
     * to be written.
     */
    public void addProjectMenuSprintSource(ProjectMenuSprintSource projectMenuSprintSource) {
        this.projectMenuSprintSources.add(projectMenuSprintSource);
    }

    /**
     * Because of orphanRemoval, a removed source is deleted on flush, not just unlinked.
     */
    public void removeProjectMenuSprintSource(ProjectMenuSprintSource projectMenuSprintSource) {
        this.projectMenuSprintSources.remove(projectMenuSprintSource);
    }

    public void addProjectMenuSprintColumn(ProjectMenuSprintColumn projectMenuSprintColumn) {
        this.projectMenuSprintColumns.add(projectMenuSprintColumn);
    }

    public void removeProjectMenuSprintColumn(ProjectMenuSprintColumn projectMenuSprintColumn) {
        this.projectMenuSprintColumns.remove(projectMenuSprintColumn);
    }

    /**
     * Clears in place, so orphan removal deletes every existing source row on flush.
     */
    public void removeAllProjectMenuSprintSources() {
        this.projectMenuSprintSources.clear();
    }

    public void removeAllProjectMenuSprintColumns() {
        this.projectMenuSprintColumns.clear();
    }

    public ProjectMenuSprintSetting() {
    }

    public String getWorkingDays() {
        return workingDays;
    }

    public void setWorkingDays(String workingDays) {
        this.workingDays = workingDays;
    }

    public List<ProjectMenuSprintColumn> getProjectMenuSprintColumns() {
        // Returns a new list sorted by ascending column order, e.g. orders 2, 0, 1 read as 0, 1,
        // 2; edits to the result do not reach the mapped collection, so changes go through the
        // add, remove and set methods.
        Comparator<ProjectMenuSprintColumn> projectMenuSprintColumnComparator = Comparator.comparing(ProjectMenuSprintColumn::getOrder);
        return projectMenuSprintColumns
                .stream().sorted(projectMenuSprintColumnComparator).collect(Collectors.toList());
    }

    public void setProjectMenuSprintColumns(List<ProjectMenuSprintColumn> projectMenuSprintColumns) {
        // Points each incoming column at this setting so its non-null foreign key is filled. The
        // copy keeps the new elements even if the argument is the same list that is cleared next.
        // The existing list instance is kept for orphan removal.
        for (ProjectMenuSprintColumn projectMenuSprintColumn : projectMenuSprintColumns) {
            projectMenuSprintColumn.setProjectMenuSprintSetting(this);
        }
        List<ProjectMenuSprintColumn> newColumns = new ArrayList<>(projectMenuSprintColumns);
        this.projectMenuSprintColumns.clear();
        this.projectMenuSprintColumns.addAll(newColumns);
    }

    public ProjectMenuSprintSetting(String defaultSprintLength, String workingDays, boolean isActive, ProjectMenuSchema projectMenuSchema, List<SprintSource> sprintSources) {
        this.isActive = isActive;
        this.defaultSprintLength = defaultSprintLength;
        this.workingDays = workingDays;
        this.projectMenuSchema = projectMenuSchema;

        // Wraps each SprintSource in a new link that already points back to this setting; the
        // column list stays empty, and a null list throws NullPointerException.
        for (SprintSource sprintSource : sprintSources) {
            this.projectMenuSprintSources.add(new ProjectMenuSprintSource(this, sprintSource));
        }
    }

    /**
     * Both child lists start empty.
     */
    public ProjectMenuSprintSetting(String defaultSprintLength, String workingDays, boolean isActive, ProjectMenuSchema projectMenuSchema) {
        this.isActive = isActive;
        this.workingDays = workingDays;
        this.defaultSprintLength = defaultSprintLength;
        this.projectMenuSchema = projectMenuSchema;
    }
}
