/*
 * JPA entity that joins a ProjectMenuSprintSetting to a SprintSource, with one row per source a
 * setting uses. It owns the non-nullable foreign key to the setting, so that field has to be set
 * before insert. The two-argument constructor sets it, and so does ProjectMenuSprintSetting's
 * source-taking constructor.
 */
package com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "qacoverage_project_menu_sprint_source")
public class ProjectMenuSprintSource extends AbstractEntity {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Menu_Sprint_Setting_Id", nullable = false, insertable = true, updatable = true)
    private ProjectMenuSprintSetting projectMenuSprintSetting;

    /**
     * Required link to the source; the setting's getUsedTopicCategories goes through it to reach
     * the topic categories.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Sprint_Source_Id", nullable = false, insertable = true, updatable = true)
    private SprintSource sprintSource;

    public ProjectMenuSprintSource(ProjectMenuSprintSetting projectMenuSprintSetting, SprintSource sprintSource) {
        this.projectMenuSprintSetting = projectMenuSprintSetting;
        this.sprintSource = sprintSource;
    }

    public ProjectMenuSprintSetting getProjectMenuSprintSetting() {
        return projectMenuSprintSetting;
    }

    public void setProjectMenuSprintSetting(ProjectMenuSprintSetting projectMenuSprintSetting) {
        this.projectMenuSprintSetting = projectMenuSprintSetting;
    }

    public SprintSource getSprintSource() {
        return sprintSource;
    }

    public void setSprintSource(SprintSource sprintSource) {
        this.sprintSource = sprintSource;
    }

    /**
     * No-argument constructor that JPA uses when loading rows.
     */
    public ProjectMenuSprintSource() {
    }
}
