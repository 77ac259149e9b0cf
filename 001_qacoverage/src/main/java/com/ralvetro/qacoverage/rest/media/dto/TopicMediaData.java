/*
 * Carries one attachment row to the client as seven strings, set either all at once through the
 * all-arguments constructor or one by one through the setters. No value is parsed or checked here,
 * so dates and sizes reach the client in whatever format the code that builds the object chose.
 */
package com.ralvetro.qacoverage.rest.media.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One attachment as listed to the client: where to download it, its file name, who added it and
 * when, and its size. All values are preformatted text.
 */
@ApiModel(value = "TopicMediaData", description = "Topic Media Data Model")
public class TopicMediaData {

    /**
     * The READ_ONLY marks only shape the generated API docs; the public setters still let any
     * field be written.
     */
    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID", example = "UUID")
    private String id;

    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "path", example = "path")
    private String path;

    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "fileName", example = "fileName.ext")
    private String fileName;

    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "creatorFullName", example = "creatorFullName")
    private String creatorFullName;

    @ApiModelProperty(position = 5, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "creatorAvatarPath", example = "creatorAvatarPath")
    private String creatorAvatarPath;

    /**
     * Text, not a date type; the example shows the expected pattern with seconds, but nothing here
     * enforces it.
     */
    @ApiModelProperty(position = 6, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "createdAt", example = "yyyy-MM-dd HH:mm:ss")
    private String createdAt;

    /**
     * Also text, so any unit or rounding has already been applied by the code that builds the
     * object.
     */
    @ApiModelProperty(position = 7, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "size", example = "size")
    private String size;

    /**
     * All seven parameters are Strings in field order, so swapped arguments compile without
     * complaint and only show up as wrong values in the response.
     */
    public TopicMediaData(String id, String path, String fileName, String creatorFullName, String creatorAvatarPath,
                          String createdAt, String size) {
        this.id = id;
        this.path = path;
        this.fileName = fileName;
        this.creatorFullName = creatorFullName;
        this.creatorAvatarPath = creatorAvatarPath;
        this.createdAt = createdAt;
        this.size = size;
    }

    /**
     * Lets a binder create an empty instance and fill it through the setters.
     */
    public TopicMediaData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCreatorFullName() {
        return creatorFullName;
    }

    public void setCreatorFullName(String creatorFullName) {
        this.creatorFullName = creatorFullName;
    }

    public String getCreatorAvatarPath() {
        return creatorAvatarPath;
    }

    public void setCreatorAvatarPath(String creatorAvatarPath) {
        this.creatorAvatarPath = creatorAvatarPath;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
