/*
 * JPA entity joining a project to one media item and the user who added it. It holds the project
 * foreign key that Project.projectMedias is mapped by, so this side decides which project a media
 * row belongs to.
 */
package com.ralvetro.qacoverage.persistence.project.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity(name = "qacoverage_project_media")
public class ProjectMedia extends AbstractEntity {

    /**
     * Non-nullable, so a ProjectMedia cannot be saved without a project; also add it to that
     * project's projectMedias so cascade and orphan removal apply.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Project_Id", nullable = false, insertable = true, updatable = true)
    private Project project;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_Media_Id", nullable = true, insertable = true, updatable = true)
    private Media media;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_User_Id", nullable = true, insertable = true, updatable = true)
    private User creator;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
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

    /**
     * Does not register itself in the project's list; call addProjectMedia as well to keep both
     * sides in step.
     */
    public ProjectMedia(Project project, Media media, User creator) {
        this.project = project;
        this.media = media;
        this.creator = creator;
    }

    /**
     * No-argument constructor that JPA needs to instantiate loaded rows.
     */
    public ProjectMedia() {
    }
}
