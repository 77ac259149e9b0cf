/*
 * Wraps a list of TopicMediaData with a separate count, both flagged read-only for Swagger yet
 * changeable through setters.
 */
package com.ralvetro.qacoverage.rest.media.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicMediaDataList", description = "Topic Media Data List Model")
public class TopicMediaDataList {

    /**
     * Nothing ties total to attachments.size(); callers must set both, and the no-argument
     * constructor leaves total at 0 with attachments null.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "total", example = "total")
    private int total;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "attachments", example = "attachments")
    private List<TopicMediaData> attachments;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TopicMediaData> getAttachments() {
        return attachments;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through
     * getAttachments.
     */
    public void setAttachments(List<TopicMediaData> attachments) {
        this.attachments = attachments;
    }

    public TopicMediaDataList(int total, List<TopicMediaData> attachments) {
        this.total = total;
        this.attachments = attachments;
    }

    public TopicMediaDataList() {
    }
    
    
    
}
