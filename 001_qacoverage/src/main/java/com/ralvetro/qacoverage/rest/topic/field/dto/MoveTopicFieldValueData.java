/*
 * Request body that names where a topic field value should be placed, through one field.
 */
package com.ralvetro.qacoverage.rest.topic.field.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MoveTopicFieldValueData", description = "Move Topic"
        + "   Field Value Data Model")
public class MoveTopicFieldValueData {

    /**
     * The docs describe this value as either a UUID or the literal word FIRST.
     */
    @ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
    String after;

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public MoveTopicFieldValueData(String after) {
        this.after = after;
    }

    public MoveTopicFieldValueData() {
    }
}
