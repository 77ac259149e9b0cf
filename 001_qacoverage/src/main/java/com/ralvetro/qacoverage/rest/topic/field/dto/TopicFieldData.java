/*
 * Describes a topic field in API payloads: its titles, owning account name, creation time, whether
 * it is required, related screens, field type name, list values and linked topic types. Most
 * members read or write one field. addTopicType is the only method with logic: it appends a topic
 * type only if no linked type already has the same id. Because topicTypes starts as an empty
 * ArrayList, a new object accepts addTopicType calls at once, unless setTopicTypes has replaced
 * the list first.
 */
package com.ralvetro.qacoverage.rest.topic.field.dto;

import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeData;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@ApiModel(value = "TopicFieldData", description = "Topic Field Data Model")
public class TopicFieldData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID" + " ;  READ_ONLY", example = "UUID" + "  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "titles", example = "titles")
    List<TopicFieldTitleData> titles;

    @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
    String accountName;

    @ApiModelProperty(position = 4, value = "createdAt", example = "createdAt" + " ;  READ_ONLY")
    String createdAt;

    @ApiModelProperty(position = 5, value = "isRequired", example = "isRequired")
    Boolean isRequired;

    /**
     * This count is stored on its own, and nothing in the class keeps it equal to the size of
     * relatedScreens.
     */
    @ApiModelProperty(position = 6, value = "screensNumber", example = "screensNumber" + " ;  READ_ONLY")
    int screensNumber;

    @ApiModelProperty(position = 6, value = "relatedScreens", example = "relatedScreens" + " ;  READ_ONLY")
    List<RelatedTopicScreenData> relatedScreens;

    @ApiModelProperty(position = 7, value = "topicFieldTypeName", example = "topicFieldTypeName")
    String topicFieldTypeName;

    @ApiModelProperty(position = 8, value = "topicFieldListValues", example = "topicFieldListValues")
    List<TopicFieldValueData> topicFieldListValues;

    /**
     * This list is created here so that addTopicType works on a fresh object. The nine-argument
     * constructor does not touch it, so objects built that way also start with an empty list.
     */
    @ApiModelProperty(position = 9, value = "topicTypes", example = "topicTypes")
    List<TopicTypeData> topicTypes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(Boolean isRequired) {
        this.isRequired = isRequired;
    }

    public List<TopicFieldTitleData> getTitles() {
        return titles;
    }

    public void setTitles(List<TopicFieldTitleData> titles) {
        this.titles = titles;
    }

    public int getScreensNumber() {
        return screensNumber;
    }

    public void setScreensNumber(int screensNumber) {
        this.screensNumber = screensNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public List<RelatedTopicScreenData> getRelatedScreens() {
        return relatedScreens;
    }

    public void setRelatedScreens(List<RelatedTopicScreenData> relatedScreens) {
        this.relatedScreens = relatedScreens;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getTopicFieldTypeName() {
        return topicFieldTypeName;
    }

    public void setTopicFieldTypeName(String topicFieldTypeName) {
        this.topicFieldTypeName = topicFieldTypeName;
    }

    public List<TopicFieldValueData> getTopicFieldListValues() {
        return topicFieldListValues;
    }

    public void setTopicFieldListValues(List<TopicFieldValueData> topicFieldListValues) {
        this.topicFieldListValues = topicFieldListValues;
    }

    /**
     * Parameters are stored one to one. The order of the String parameters matters, because
     * swapping two of them still compiles.
     */
    public TopicFieldData(String id, List<TopicFieldTitleData> titles, String accountName, String createdAt, Boolean isRequired, int screensNumber, List<RelatedTopicScreenData> relatedScreens, String topicFieldTypeName, List<TopicFieldValueData> topicFieldListValues) {
        this.id = id;
        this.titles = titles;
        this.accountName = accountName;
        this.createdAt = createdAt;
        this.isRequired = isRequired;
        this.screensNumber = screensNumber;
        this.topicFieldTypeName = topicFieldTypeName;
        this.topicFieldListValues = topicFieldListValues;
        this.relatedScreens = relatedScreens;
    }

    public TopicFieldData() {
    }

    /**
     * Returns the list object itself, not a copy, so changes made through the returned reference
     * affect this object.
     */
    public Collection<TopicTypeData> getTopicTypes() {
        return topicTypes;
    }

    /**
     * Replaces the list by reference. After this call, addTopicType adds to whatever list was
     * passed in, so that list must allow add.
     */
    public void setTopicTypes(List<TopicTypeData> topicTypesData) {
        this.topicTypes = topicTypesData;
    }

    /**
     * Deduplicates by id with a linear scan that keeps going after a match. For example, with
     * linked ids A and B, adding B leaves two entries, and adding C makes three. The argument and
     * its id must be non-null, and so must every stored id, because getId().equals is called on
     * each stored entry.
     */
    public void addTopicType(TopicTypeData topicTypeData) {
        boolean exist = false;
        for (TopicTypeData topicType : this.topicTypes) {
            if (topicType.getId().equals(topicTypeData.getId())) {
                exist = true;
            }
        }
        if (!exist) {
            this.topicTypes.add(topicTypeData);
        }
    }
}
