/*
 * Maps an account-owned topic field status with a color, an optional avatar and icon, a
 * many-to-many list of media, per-language titles and the sprint column statuses that use it.
 * Setters and constructors that take child lists also point each child back at this status. This
 * matters because the title and sprint collections are mapped by the child's topicFieldStatus, and
 * only that side is written. getTopicFieldStatusTitle picks a title by language code and falls
 * back to the first one.
 */
package com.ralvetro.qacoverage.persistence.topic.field.status.entity;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;
import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.projectMenu.sprint.entity.ProjectMenuSprintColumnStatus;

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

@Entity(name = "qacoverage_topic_field_status")
public class TopicFieldStatus extends AbstractEntity {

    @Column(name = "color")
    private String color;

    /**
     * This join column is non-nullable, so saving a status without an account fails at flush.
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
     * Owning side of the media link: join-table rows are written from this list, not from Media.
     */
    @ManyToMany
    @JoinTable(
            name = "qacoverage_topic_field_status_media",
            joinColumns = @JoinColumn(name = "status_id", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "media_id", referencedColumnName = "id")
    )
    private List<Media> statusMedias = new ArrayList<>();

    /**
     * Cascades all operations, so saving or deleting the status also saves or deletes its titles.
     * There is no orphan removal, so titles dropped from the list are kept.
     */
    @OneToMany(mappedBy = "topicFieldStatus", cascade = CascadeType.ALL)
    private List<TopicFieldStatusTitle> topicFieldStatusTitles = new ArrayList<>();

    @OneToMany(mappedBy = "topicFieldStatus", cascade = CascadeType.ALL)
    private List<ProjectMenuSprintColumnStatus> projectMenuSprintColumnStatuses = new ArrayList<>();

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public List<TopicFieldStatusTitle> getTopicFieldStatusTitles() {
        return topicFieldStatusTitles;
    }

    /**
     * Compares codes ignoring case. When no title matches it returns the first title, and it
     * throws IndexOutOfBoundsException when the list is empty. Example: with titles en and fr,
     * langCode de returns the en title.
     */
    public TopicFieldStatusTitle getTopicFieldStatusTitle(String langCode){

        Optional<TopicFieldStatusTitle> titleByLang = topicFieldStatusTitles.stream().filter(title -> title.getLanguage().getCode().equalsIgnoreCase(langCode)).findFirst();
        return titleByLang.isPresent() ? titleByLang.get() : topicFieldStatusTitles.get(0);
    }


    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Replaces the list instance outright, then sets each title's status to this one. The argument
     * must not be null.
     */
    public void setTopicFieldStatusTitles(List<TopicFieldStatusTitle> topicFieldStatusTitles) {
        this.topicFieldStatusTitles = topicFieldStatusTitles;
        for (TopicFieldStatusTitle topicFieldStatusTitle: topicFieldStatusTitles) {
            topicFieldStatusTitle.setTopicFieldStatus(this);
        }
    }

    public List<ProjectMenuSprintColumnStatus> getProjectMenuSprintColumnStatuses() {
        return projectMenuSprintColumnStatuses;
    }

    /**
     * Follows the same pattern as setTopicFieldStatusTitles, applied to sprint column statuses.
     */
    public void setProjectMenuSprintColumnStatuses(List<ProjectMenuSprintColumnStatus> projectMenuSprintColumnStatuses) {
        this.projectMenuSprintColumnStatuses = projectMenuSprintColumnStatuses;
        for (ProjectMenuSprintColumnStatus projectMenuSprintColumnStatus: projectMenuSprintColumnStatuses) {
            projectMenuSprintColumnStatus.setTopicFieldStatus(this);
        }
    }

    public Media getIcon() {
        return icon;
    }

    public void setIcon(Media icon) {
        this.icon = icon;
    }
    public Avatar getAvatar() {
        return avatar;
    }

    public void setAvatar(Avatar avatar) {
        this.avatar = avatar;
    }
    public List<Media> getStatusMedias() {
        return statusMedias;
    }

    /**
     * Sets each media's status list to a list holding only this status, dropping in memory any
     * other statuses it was linked to, and then stores the list.
     */
    public void setStatusMedias(List<Media> statusMedias) {
        for(Media media : statusMedias){
            media.setTopicFieldStatuses(List.of(this));
        }
        this.statusMedias = statusMedias;
    }

    /**
     * Links each title back to this status, so the titles list must not be null. The media
     * argument becomes the icon.
     */
    public TopicFieldStatus(Account account, List<TopicFieldStatusTitle> topicFieldStatusTitles, Avatar avatar,Media media,String color) {
        this.account = account;
        this.topicFieldStatusTitles = topicFieldStatusTitles;
        for (TopicFieldStatusTitle topicFieldStatusTitle: topicFieldStatusTitles) {
            topicFieldStatusTitle.setTopicFieldStatus(this);
        }
        this.color = color;
        this.avatar = avatar;
        this.icon = media;
    }

    /**
     * Changes only this side; the media's own status list is left unchanged.
     */
    public void addStatusMedia(Media media){
        this.statusMedias.add(media);
    }

    public void removeStatusMedia(Media media){
        this.statusMedias.remove(media);
    }

    /**
     * JPA needs this constructor. It starts with empty media, title and sprint column lists.
     */
    public TopicFieldStatus() {

    }

    /**
     * Works like the five-argument constructor but leaves the icon null.
     */
    public TopicFieldStatus(Account account, List<TopicFieldStatusTitle> topicFieldStatusTitles, Avatar avatar, String color) {
        this.account = account;
        this.topicFieldStatusTitles = topicFieldStatusTitles;
        for (TopicFieldStatusTitle topicFieldStatusTitle: topicFieldStatusTitles) {
            topicFieldStatusTitle.setTopicFieldStatus(this);
        }
        this.color = color;
        this.avatar = avatar;
    }
}
