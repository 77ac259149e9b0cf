/*
 * Pairs a topic category identifier with its display name as a mutable bean. Only the name is
 * marked read-only in the API model, while both fields have public setters.
 */
package com.ralvetro.qacoverage.rest.account.dto;

import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiModelProperty.AccessMode;

public class AccountTopicCategoryData {

    @ApiModelProperty(position = 1, value = "UUID", example = "UUID")
    String topicCategoryId;


    /**
     * READ_ONLY affects only the Swagger description, and setTopicCategoryName still overwrites
     * the value.
     */
    @ApiModelProperty(position = 2, accessMode = AccessMode.READ_ONLY, value = "topicCategoryName ; READ ONLY", example = "topicCategoryName ; READ ONLY")
    String topicCategoryName;


    public AccountTopicCategoryData(String topicCategoryId, String topicCategoryName) {
        this.topicCategoryId = topicCategoryId;
        this.topicCategoryName = topicCategoryName;
    }


    public String getTopicCategoryName() {
        return topicCategoryName;
    }


    public void setTopicCategoryName(String topicCategoryName) {
        this.topicCategoryName = topicCategoryName;
    }

    public String getTopicCategoryId() {
        return topicCategoryId;
    }


    public void setTopicCategoryId(String topicCategoryId) {
        this.topicCategoryId = topicCategoryId;
    }

    /**
     * Leaves both fields null until the setters fill them.
     */
    public AccountTopicCategoryData() {

    }

}
