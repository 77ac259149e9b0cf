/*
 * Describes one topic category inside a project menu schema: its own id, the category it points
 * to, a display name, an order, the screens under it and a list of titles. Several constructors
 * fill different subsets of these fields, so a caller must know which fields the chosen
 * constructor leaves unset. Fields marked READ_ONLY are only labelled that way in the generated
 * API docs, and each of them still has a public setter.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ProjectMenuSchemaCategoryData", description = "ProjectMenuSchema TopicCategory Data  Model")
public class ProjectMenuSchemaCategoryData {
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "topicCategoryId : UUID ", example = "UUID ")
    String topicCategoryId;
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topicCategoryName; READ ONLY", example = "topicCategoryName; READ ONLY")
    String topicCategoryName;
    /**
     * Primitive int, so any constructor that does not take order leaves it at 0 rather than null.
     */
    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "order ; READ ONLY", example = "order ; READ ONLY")
    int order;
    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topicTypeScreens ; READ ONLY", example = "topicTypeScreens ; READ ONLY")
    List<ProjectMenuSchemaTopicTypeScreenData> topicTypeScreens;
    @ApiModelProperty(position = 6, value = "titles", example = "titles")
    List<ProjectMenuSchemaCategoryTitleData> titles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopicCategoryId() {
        return topicCategoryId;
    }

    public void setTopicCategoryId(String topicCategoryId) {
        this.topicCategoryId = topicCategoryId;
    }

    public String getTopicCategoryName() {
        return topicCategoryName;
    }

    public void setTopicCategoryName(String topicCategoryName) {
        this.topicCategoryName = topicCategoryName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<ProjectMenuSchemaTopicTypeScreenData> getTopicTypeScreens() {
        return topicTypeScreens;
    }

    public void setTopicTypeScreens(List<ProjectMenuSchemaTopicTypeScreenData> topicTypeScreens) {
        this.topicTypeScreens = topicTypeScreens;
    }

    /**
     * Fills everything except titles, which stays null.
     */
    public ProjectMenuSchemaCategoryData(String id, String topicCategoryId, String topicCategoryName, int order, List<ProjectMenuSchemaTopicTypeScreenData> topicTypeScreens) {
        this.id = id;
        this.topicCategoryId = topicCategoryId;
        this.topicCategoryName = topicCategoryName;
        this.order = order;
        this.topicTypeScreens = topicTypeScreens;
    }

    /**
     * Sets only the two category strings and the screens; id and titles stay null and order stays
     * 0.
     */
    public ProjectMenuSchemaCategoryData(String topicCategoryId, String topicCategoryName, List<ProjectMenuSchemaTopicTypeScreenData> topicTypeScreens) {
        this.topicCategoryId = topicCategoryId;
        this.topicCategoryName = topicCategoryName;
        this.topicTypeScreens = topicTypeScreens;
    }

    /**
     * Titles comes first, ahead of the two category strings, so this signature differs from the
     * three-argument constructor above; with the same parameter positions, both would erase to
     * (String, String, List) and fail to compile. Here id and topicTypeScreens stay null and order
     * stays 0.
     */
    public ProjectMenuSchemaCategoryData(List<ProjectMenuSchemaCategoryTitleData> titles, String topicCategoryId, String topicCategoryName) {
        this.topicCategoryId = topicCategoryId;
        this.topicCategoryName = topicCategoryName;
        this.titles = titles;
    }

    public ProjectMenuSchemaCategoryData() {
    }
    /**
     * Like the first constructor, but takes titles in place of topicTypeScreens, which stays null.
     */
    public ProjectMenuSchemaCategoryData(String id, List<ProjectMenuSchemaCategoryTitleData> titles,String topicCategoryId, String topicCategoryName,int order) {
        this.id = id;
        this.topicCategoryId = topicCategoryId;
        this.topicCategoryName = topicCategoryName;
        this.titles = titles;
        this.order = order;
    }


    public List<ProjectMenuSchemaCategoryTitleData> getTitles() {
        return titles;
    }

    public void setTitles(List<ProjectMenuSchemaCategoryTitleData> titles) {
        this.titles = titles;
    }
}
