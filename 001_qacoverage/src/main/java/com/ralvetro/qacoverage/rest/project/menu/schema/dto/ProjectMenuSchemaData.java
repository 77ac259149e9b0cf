/*
 * Summary of a project menu schema for the API: identity, name, owning account name, a default
 * flag, a description, read-only counts and name lists about what relates to it, and a creation
 * time kept as a string. The full constructor sets every field. The no-argument constructor leaves
 * everything null or zero except isDefault. Related items are carried only as name strings, not as
 * nested objects.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ProjectMenuSchemaData", description = "Project Menu Schema Data Model")
public class ProjectMenuSchemaData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "name", example = "name")
    String name;
    @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
    String accountName;
    /**
     * Boxed Boolean defaulting to FALSE, so an instance built with the empty constructor reports
     * false rather than null; setIsDefault can still store null.
     */
    @ApiModelProperty(position = 3, value = "isDefault", example = "false")
    Boolean isDefault = Boolean.FALSE;
    @ApiModelProperty(position = 4, value = "description", example = "description")
    String description;
    /**
     * Primitive int, so an empty instance reports 0 related projects.
     */
    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "relatedProjectsNumber ; READ ONLY", example = "relatedProjectsNumber ; READ ONLY")
    int relatedProjectsNumber;
    /**
     * Both related lists hold names only, and the constructor stores the caller's list reference
     * as is, so later changes to that list show through this object.
     */
    @ApiModelProperty(position = 6, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "relatedTopicTypeScreenNames ; READ ONLY", example = "relatedTopicTypeScreenNames ; READ ONLY")
    List<String> relatedTopicTypeScreenNames;
    @ApiModelProperty(position = 7, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "relatedTopicCategories ; READ ONLY", example = "relatedTopicCategories ; READ ONLY")
    List<String> relatedTopicCategories;

    /**
     * Kept as a string, so its format is whatever the producer writes; nothing here parses or
     * checks it.
     */
    @ApiModelProperty(position = 8, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "createdAt ; READ ONLY", example = "createdAt ; READ ONLY")
    String createdAt;

    /**
     * Takes a primitive boolean for isDefault, so this path can never store null there; the value
     * is autoboxed into the Boolean field.
     */
    public ProjectMenuSchemaData(String id, String name, String accountName, boolean isDefault, String description, int relatedProjectsNumber, List<String> relatedTopicTypeScreenNames, List<String> relatedTopicCategories, String createdAt) {
        this.id = id;
        this.name = name;
        this.accountName = accountName;
        this.isDefault = isDefault;
        this.description = description;
        this.relatedProjectsNumber = relatedProjectsNumber;
        this.relatedTopicTypeScreenNames = relatedTopicTypeScreenNames;
        this.relatedTopicCategories = relatedTopicCategories;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public List<String> getRelatedTopicCategories() {
        return relatedTopicCategories;
    }

    public void setRelatedTopicCategories(List<String> relatedTopicCategories) {
        this.relatedTopicCategories = relatedTopicCategories;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Named getIsDefault rather than isIsDefault, because the JavaBeans is-prefix applies only to
     * a primitive boolean and this property is a boxed Boolean.
     */
    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRelatedProjectsNumber() {
        return relatedProjectsNumber;
    }

    public void setRelatedProjectsNumber(int relatedProjectsNumber) {
        this.relatedProjectsNumber = relatedProjectsNumber;
    }

    public List<String> getRelatedTopicTypeScreenNames() {
        return relatedTopicTypeScreenNames;
    }

    public void setRelatedTopicTypeScreenNames(List<String> relatedTopicTypeScreenNames) {
        this.relatedTopicTypeScreenNames = relatedTopicTypeScreenNames;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public ProjectMenuSchemaData() {
    }
}
