/*
 * JPA entity describing a stored file by name, extension, MediaTypes category and byte size, and
 * linking it to the topics, users, status fields and export statuses that reference it. Every
 * relation here is the inverse side, declared with mappedBy, so link changes must be made on the
 * other entity to reach the database. Only the export status collection removes orphans, which is
 * why its setter refills the existing collection rather than replacing it.
 */
package com.ralvetro.qacoverage.persistence.entity;

import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicExportStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMedia;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

@Entity(name = "qacoverage_media")
public class Media extends AbstractEntity{

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "extension")
    private String extension;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private MediaTypes type;

    @Column(name="size_bytes")
    private long sizeBytes;

    /**
     * Cascades every operation to the TopicMedia link rows; there is no orphan removal, so
     * dropping an entry from this list does not delete the row.
     */
    @OneToMany(mappedBy = "media", cascade = CascadeType.ALL)
    private List<TopicMedia> topicMedias = new ArrayList<>();

    /**
     * Inverse side of the users' userMedias relation with no cascade; adding a user here alone
     * leaves the join table unchanged.
     */
    @ManyToMany(mappedBy = "userMedias")
    private Collection<User> users = new ArrayList<>();

    /**
     * Inverse side of statusMedias, with every operation cascaded, so deleting this media also
     * cascades the delete to the linked TopicFieldStatus entities.
     */
    @ManyToMany(mappedBy = "statusMedias", cascade = CascadeType.ALL)
    private Collection<TopicFieldStatus> topicFieldStatuses = new ArrayList<>();

    /**
     * Export statuses whose exportedFile is this media; orphan removal deletes any status taken
     * out of this collection.
     */
    @OneToMany(mappedBy = "exportedFile", cascade = CascadeType.ALL, orphanRemoval = true)
    private Collection<TopicExportStatus> exportStatusMedias = new ArrayList<>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public MediaTypes getType() {
        return type;
    }

    public List<TopicMedia> getTopicMedias() {
        return topicMedias;
    }

    public void setTopicMedias(List<TopicMedia> topicMedias) {
        this.topicMedias = topicMedias;
    }

    public void setType(MediaTypes type) {
        this.type = type;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }


    /**
     * Sets the scalar fields only; all four relation collections start empty.
     */
    public Media(String fileName, String extension, MediaTypes type, long sizeBytes) {
        this.fileName = fileName;
        this.extension = extension;
        this.type = type;
        this.sizeBytes = sizeBytes;
    }

    public Collection<TopicFieldStatus> getTopicFieldStatuses() {
        return topicFieldStatuses;
    }

    public void setTopicFieldStatuses(Collection<TopicFieldStatus> topicFieldStatuses) {
        this.topicFieldStatuses = topicFieldStatuses;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public Collection<TopicExportStatus> getExportStatusMedias() {
        return exportStatusMedias;
    }

    /**
     * Passing the same instance returns at once, because clearing it first would also empty the
     * argument. Null just empties the collection. Otherwise the tracked collection is cleared and
     * refilled, so orphan removal deletes the statuses left out.
     */
    public void setExportStatusMedias(Collection<TopicExportStatus> exportStatusMedias) {
        if (this.exportStatusMedias == exportStatusMedias) {
            return;
        }
        this.exportStatusMedias.clear();
        if (exportStatusMedias != null) {
            this.exportStatusMedias.addAll(exportStatusMedias);
        }
    }

    /**
     * No-argument constructor required by JPA.
     */
    public Media() {
    }
}
