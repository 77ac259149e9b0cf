/*
 * Links a menu schema entry to one sprint source and to a topic category, carrying both ids and
 * display names. Only sprintSourceId is writable in the API docs; the own id and the name and
 * category fields are marked read-only there, though every field has a public setter. The two
 * constructors differ only in whether the own id is given, so the four-argument form leaves id
 * null.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ProjectMenuSchemaSprintSourceData", description = "ProjectMenuSchema sprint type Data  Model")
public class ProjectMenuSchemaSprintSourceData {
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String id;
    @ApiModelProperty(position = 2, value = "sprintSourceId", example = "sprintSourceId")
    String sprintSourceId;
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "sprintSourceName; READ ONLY", example = "sprintSourceName; READ ONLY")
    String sprintSourceName;
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topicCategoryId : UUID ; READ ONLY", example = "UUID ; READ ONLY")
    String topicCategoryId;
    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "topicCategoryName ; READ ONLY", example = "topicCategoryName ; READ ONLY")
    String topicCategoryName;

    /**
     * Full form: sets all five fields from the arguments, in the same order as the fields are
     * declared.
     */
    public ProjectMenuSchemaSprintSourceData(String id, String sprintSourceId, String sprintSourceName, String topicCategoryId, String topicCategoryName) {
        this.id = id;
        this.sprintSourceId = sprintSourceId;
        this.sprintSourceName = sprintSourceName;
        this.topicCategoryId = topicCategoryId;
        this.topicCategoryName = topicCategoryName;
    }
    /**
     * Same as the full form minus id, which stays null. All four parameters are plain strings, so
     * swapping sprintSourceName and topicCategoryId at a call site would still compile and would
     * silently mix them up.
     */
    public ProjectMenuSchemaSprintSourceData(String sprintSourceId, String sprintSourceName, String topicCategoryId, String topicCategoryName) {
        this.sprintSourceId = sprintSourceId;
        this.sprintSourceName = sprintSourceName;
        this.topicCategoryId = topicCategoryId;
        this.topicCategoryName = topicCategoryName;
    }

    public String getSprintSourceId() {
        return sprintSourceId;
    }

    public void setSprintSourceId(String sprintSourceId) {
        this.sprintSourceId = sprintSourceId;
    }

    public String getTopicCategoryName() {
        return topicCategoryName;
    }

    public void setTopicCategoryName(String topicCategoryName) {
        this.topicCategoryName = topicCategoryName;
    }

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

    public String getSprintSourceName() {
        return sprintSourceName;
    }

    public void setSprintSourceName(String sprintSourceName) {
        this.sprintSourceName = sprintSourceName;
    }

    /**
     * Leaves all five strings null until the setters run.
     */
    public ProjectMenuSchemaSprintSourceData() {
    }


}
