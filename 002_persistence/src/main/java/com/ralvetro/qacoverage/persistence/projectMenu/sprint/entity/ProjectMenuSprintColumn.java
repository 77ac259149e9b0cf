/*
 * JPA entity for one column of a sprint setting's board. It stores a name, an integer position and
 * a deletable flag, links to its owning ProjectMenuSprintSetting and to a SprintColumnCategory,
 * and owns a list of ProjectMenuSprintColumnStatus rows. The full constructor points each status
 * back at this column before keeping the list, so the status side, which holds the foreign key, is
 * filled when the rows are inserted. Reading the statuses returns a new list sorted by status
 * order, so edits to that result do not change the mapped collection.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_project_menu_sprint_column")
public class ProjectMenuSprintColumn extends AbstractEntity {

    @Column(name = "name")
    private String name;

    /**
     * Sort key that ProjectMenuSprintSetting.getProjectMenuSprintColumns compares as an int, in
     * ascending order.
     */
    @Column(name = "column_order")
    private int order;

    /**
     * Stored in a column declared as bit; this is the column's own flag, separate from the flag of
     * the same name on SprintColumnCategory.
     */
    @Column(name = "can_be_deleted", columnDefinition = "bit")
    private boolean canBeDeleted;

    /**
     * Owning side of the setting's column list; the non-null join column means a column needs a
     * setting before it is flushed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Menu_Sprint_Setting_Id", nullable = false, insertable = true, updatable = true)
    private ProjectMenuSprintSetting projectMenuSprintSetting;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Sprint_Column_Category_Id", nullable = false, insertable = true, updatable = true)
    private SprintColumnCategory sprintColumnCategory;

    /**
     * Inverse side: the foreign key lives in each status's projectMenuSprintColumn field, so a
     * status added here without that field set breaks the not-null join column on insert. Cascade
     * ALL with orphanRemoval saves and deletes statuses together with the column, and a status
     * dropped from this list is deleted.
     */
    @OneToMany(mappedBy = "projectMenuSprintColumn", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProjectMenuSprintColumnStatus> projectMenuSprintColumnStatuses = new ArrayList<>();

    public String getName() {
        return name;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<ProjectMenuSprintColumnStatus> getProjectMenuSprintColumnStatuses() {
        // Sorts into a new list by ascending status order, e.g. orders 3, 1, 2 come back as 1, 2,
        // 3; equal orders keep their list order because sorting an ordered stream is stable.
        Comparator<ProjectMenuSprintColumnStatus> projectMenuSprintColumnStatusComparator = Comparator.comparing(ProjectMenuSprintColumnStatus::getOrder);
        return projectMenuSprintColumnStatuses
                .stream().sorted(projectMenuSprintColumnStatusComparator).collect(Collectors.toList());
    }

    /**
     * Replaces the list reference outright and, unlike the full constructor, does not point the
     * statuses back at this column.
     */
    public void setProjectMenuSprintColumnStatuses(List<ProjectMenuSprintColumnStatus> projectMenuSprintColumnStatuses) {
        this.projectMenuSprintColumnStatuses = projectMenuSprintColumnStatuses;
    }

    public ProjectMenuSprintColumn(String name, int order, boolean canBeDeleted, ProjectMenuSprintSetting projectMenuSprintSetting,
                                   SprintColumnCategory sprintColumnCategory, List<ProjectMenuSprintColumnStatus> projectMenuSprintColumnStatuses) {
        this.name = name;
        this.order = order;
        this.canBeDeleted = canBeDeleted;
        this.projectMenuSprintSetting = projectMenuSprintSetting;
        this.sprintColumnCategory = sprintColumnCategory;
        // Sets each status's back-reference first, because that side carries the join column; an
        // empty list leaves the column with no statuses, and a null list throws
        // NullPointerException.
        for (ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus : projectMenuSprintColumnStatuses) {
            projectMenuSprintColumnStatus.setProjectMenuSprintColumn(this);
        }
        this.projectMenuSprintColumnStatuses = projectMenuSprintColumnStatuses;
    }

    /**
     * No-argument constructor that JPA uses to build loaded rows.
     */
    public ProjectMenuSprintColumn() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCanBeDeleted() {
        return canBeDeleted;
    }

    public void setCanBeDeleted(boolean canBeDeleted) {
        this.canBeDeleted = canBeDeleted;
    }

    public ProjectMenuSprintSetting getProjectMenuSprintSetting() {
        return projectMenuSprintSetting;
    }

    public void setProjectMenuSprintSetting(ProjectMenuSprintSetting projectMenuSprintSetting) {
        this.projectMenuSprintSetting = projectMenuSprintSetting;
    }

    public SprintColumnCategory getSprintColumnCategory() {
        return sprintColumnCategory;
    }

    public void setSprintColumnCategory(SprintColumnCategory sprintColumnCategory) {
        this.sprintColumnCategory = sprintColumnCategory;
    }

    /**
     * Leaves the status list as the empty list from its field initializer.
     */
    public ProjectMenuSprintColumn(String name, int order, boolean canBeDeleted, ProjectMenuSprintSetting projectMenuSprintSetting, SprintColumnCategory sprintColumnCategory) {
        this.name = name;
        this.order = order;
        this.canBeDeleted = canBeDeleted;
        this.projectMenuSprintSetting = projectMenuSprintSetting;
        this.sprintColumnCategory = sprintColumnCategory;
    }
}
