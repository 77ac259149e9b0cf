/*
 * Represents a topic link type for the REST API: its id, localized titles, owner account name,
 * creation time, avatar and media references, color, flags, order, category ids and link kind. It
 * can be filled in three ways: through setters after the no-arg constructor, all at once through
 * the long constructor, or from a persisted TopicLinkType entity, which copies only part of the
 * entity's data. Titles are carried as TopicLinkTypeTitleData entries, one built per entity title.
 */
package com.ralvetro.qacoverage.rest.topic.link.type.dto;

import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkTypeTitle;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "TopicLinkTypeData", description = " Topic link type  Data Model")
public class TopicLinkTypeData {
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID ;  READ_ONLY",
        example = "UUID  ;  READ_ONLY")
    String id;

    /**
     * Starts as an empty ArrayList so the entity constructor can append to it directly; setTitles
     * and the long constructor replace it with the list they are given.
     */
    @ApiModelProperty(position = 2, value = "titles", example = "titles")
    List<TopicLinkTypeTitleData> titles = new ArrayList<>();

    @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
    String accountName;

    /**
     * createdAt is held as a string, so any date formatting happens before it is set.
     */
    @ApiModelProperty(position = 4, value = "createdAt", example = "createdAt ;  READ_ONLY")
    String createdAt;

    @ApiModelProperty(position = 5, value = "avatarPath ; READ ONLY", example = "avatarPath ; READ ONLY")
    String avatarPath;

    @ApiModelProperty(position = 6, value = "avatarKey", example = "avatarKey")
    String avatarKey;

    @ApiModelProperty(position = 7, value = "mediaId", example = "mediaId")
    String mediaId;

    @ApiModelProperty(position = 8, value = "color", example = "color")
    String color;
    @ApiModelProperty(position = 9, value = "isActive", example = "isActive")
    Boolean isActive;

    @ApiModelProperty(position = 10, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "isDefault ;  READ_ONLY",
        example = "isDefault ;  READ_ONLY")
    Boolean isDefault;

    /**
     * order is a primitive int and reads 0 when never set, as it does after the entity
     * constructor.
     */
    @ApiModelProperty(position = 11, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ;  READ_ONLY",
        example = "order ;  READ_ONLY")
    int order;

    @ApiModelProperty(position = 12, value = "topicCategories", example = "mediaId")
    List<String> topicCategories;

    /**
     * The API doc lists QACOVERAGE_LINK, JIRA_LINK and AZURE_DEVOPS as its values; the field
     * itself is a plain string.
     */
    @ApiModelProperty(position = 13, value = "linkType", example = "linkType : QACOVERAGE_LINK, JIRA_LINK, AZURE_DEVOPS")
    String linkType;

    public String getId() {
        return id;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getAvatarKey() {
        return avatarKey;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<TopicLinkTypeTitleData> getTitles() {
        return titles;
    }

    public List<String> getTopicCategories() {
        return topicCategories;
    }

    public void setTopicCategories(List<String> topicCategories) {
        this.topicCategories = topicCategories;
    }

    public void setTitles(List<TopicLinkTypeTitleData> titles) {
        this.titles = titles;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Arguments are not in field order: linkType comes after isDefault and before order and
     * topicCategories.
     */
    public TopicLinkTypeData(String id, List<TopicLinkTypeTitleData> titles, String accountName, String createdAt,
                             String avatarPath, String avatarKey, String mediaId, String color, Boolean isActive, Boolean isDefault, String linkType, int order, List<String> topicCategories) {
        this.id = id;
        this.titles = titles;
        this.accountName = accountName;
        this.createdAt = createdAt;
        this.avatarPath = avatarPath;
        this.avatarKey = avatarKey;
        this.mediaId = mediaId;
        this.color = color;
        this.isActive = isActive;
        this.linkType = linkType;
        this.isDefault = isDefault;
        this.order = order;
        this.topicCategories = topicCategories;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Leaves titles as an empty list and every other field unset, ready to be filled through
     * setters.
     */
    public TopicLinkTypeData() {
    }

    /**
     * Copies from the entity only the id, turned into a string with toString, the color and the
     * titles. Every other field keeps its default, which is null for the object fields and 0 for
     * order.
     */
    public TopicLinkTypeData(TopicLinkType topicLinkType) {
        id = topicLinkType.getId().toString();
        color = topicLinkType.getColor();
        // Each entity title becomes one TopicLinkTypeTitleData built from its title, reverse
        // title, language code and description, in that order. Entries are appended in the
        // entity's iteration order, so two entity titles give a list of two.
        for (TopicLinkTypeTitle title :
            topicLinkType.getTopicLinkTypeTitles()) {
            TopicLinkTypeTitleData titleData = new TopicLinkTypeTitleData(title.getTitle(), title.getReverseTitle(),
                title.getLanguage().getCode(), title.getDescription());
            titles.add(titleData);
        }
    }
}
