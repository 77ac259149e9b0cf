/*
 * Patch payload for a topic field, carrying only the id, titles, account name and required flag.
 * The wider topic field model also has a creation time, screens, a type name, list values and
 * topic types. Like the other models here, it holds values through plain getters and setters.
 */
package com.ralvetro.qacoverage.rest.topic.field.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicFieldPatchData", description = "Topic Field"
        + " Patch Data Model")
public class TopicFieldPatchData {

    /**
     * Marked READ_ONLY only in the generated docs, because setId and the constructor still accept
     * an id.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "UUID" + " ;  READ_ONLY", example = "UUID" + "  ;  READ_ONLY")
    String id;

    @ApiModelProperty(position = 2, value = "titles", example = "titles")
    List<TopicFieldTitleData> titles;

    @ApiModelProperty(position = 3, value = "accountName", example = "accountName")
    String accountName;

    /**
     * A Boolean rather than a boolean, so the field can hold null as well as true or false, and it
     * is null after the no-argument constructor.
     */
    @ApiModelProperty(position = 4, value = "isRequired", example = "isRequired")
    Boolean isRequired;

    public String getId() {

        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<TopicFieldTitleData> getTitles() {
        return titles;
    }

    public void setTitles(List<TopicFieldTitleData> titles) {
        this.titles = titles;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public Boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(Boolean isRequired) {
        this.isRequired = isRequired;
    }

    public TopicFieldPatchData(String id, List<TopicFieldTitleData> titles, String accountName, Boolean isRequired) {
        this.id = id;
        this.titles = titles;
        this.accountName = accountName;
        this.isRequired = isRequired;
    }

    public TopicFieldPatchData() {
    }
}
