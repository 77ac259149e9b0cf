/*
 * Patch body for a screen's visibility. isVisible is a boxed Boolean, so it can hold null as well
 * as true or false, and the empty constructor leaves it null.
 */
package com.ralvetro.qacoverage.rest.project.menu.schema.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ProjectMenuSchemaPatchScreenData", description = "ProjectMenuSchema TopicType screen patch Data  Model")
public class ProjectMenuSchemaPatchScreenData {
    @ApiModelProperty(position = 1,  value = "isVisible", example = "true || false")
    Boolean isVisible;

    public Boolean getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }

    public ProjectMenuSchemaPatchScreenData(Boolean isVisible) {
        this.isVisible = isVisible;
    }
    public ProjectMenuSchemaPatchScreenData() {
    }

}
