/*
 * Holds the options of a topic clone request: four Boolean flags choosing which related items to
 * copy, a destination folder, a title prefix and the ids of the topics to clone. It has only the
 * implicit no-argument constructor, so a caller or a deserializer fills it through its setters.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "TopicCloneData", description = "Topic Clone Data Model")
public class TopicCloneData {

    /**
     * The flags are Boolean wrappers rather than boolean, so each one stays null when it is never
     * set. A caller that unboxes a getter result without a null check would throw
     * NullPointerException.
     */
    @ApiModelProperty(position = 1, value = "cloneTestScript", example = "cloneTestScript")
    private Boolean cloneTestScript;

    @ApiModelProperty(position = 2, value = "cloneSubTask", example = "cloneSubTask")
    private Boolean cloneSubTask;

    @ApiModelProperty(position = 3, value = "cloneAttachment", example = "cloneAttachment")
    private Boolean cloneAttachment;

    @ApiModelProperty(position = 4, value = "cloneTraceability", example = "cloneTraceability")
    private Boolean cloneTraceability;

    /**
     * The folder identifier is a plain string, and no format is checked here.
     */
    @ApiModelProperty(position = 5, value = "destinationFolder", example = "destinationFolder")
    private String destinationFolder;

    @ApiModelProperty(position = 6, value = "topicTitlePrefix", example = "topicTitlePrefix")
    private String topicTitlePrefix;

    /**
     * Unlike the private fields above, this one is package-private, so classes in the same package
     * can read or replace it without going through the setter.
     */
    @ApiModelProperty(position = 7, value = "topicIds", example = "topicIds")
    List<String> topicIds;

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public List<String> getTopicIds() {
        return topicIds;
    }

    public void setTopicIds(List<String> topicIds) {
        this.topicIds = topicIds;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public String getTopicTitlePrefix() {
        return topicTitlePrefix;
    }

    public void setTopicTitlePrefix(String topicTitlePrefix) {
        this.topicTitlePrefix = topicTitlePrefix;
    }

    public Boolean getCloneTestScript() {
        return cloneTestScript;
    }

    public Boolean getCloneAttachment() {
        return cloneAttachment;
    }

    public void setCloneAttachment(Boolean cloneAttachment) {
        this.cloneAttachment = cloneAttachment;
    }

    public Boolean getCloneTraceability() {
        return cloneTraceability;
    }

    public void setCloneTraceability(Boolean cloneTraceability) {
        this.cloneTraceability = cloneTraceability;
    }

    public Boolean getCloneSubTask() {
        return cloneSubTask;
    }

    public void setCloneSubTask(Boolean cloneSubTask) {
        this.cloneSubTask = cloneSubTask;
    }

    public void setCloneTestScript(Boolean cloneTestScript) {
        this.cloneTestScript = cloneTestScript;
    }
}
