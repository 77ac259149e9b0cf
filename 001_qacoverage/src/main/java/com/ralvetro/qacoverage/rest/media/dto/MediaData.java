/*
 * Pairs an identifier with a file path as a mutable bean; Swagger marks both read-only, which
 * affects only the generated documentation, since the public setters still change them.
 */
package com.ralvetro.qacoverage.rest.media.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MediaData", description = "Media Data Model")
public class MediaData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id", example = "UUID")
    private String id;
    
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "filePath", example = "filePath")
    private String filePath;
    
    public MediaData(String id, String filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    /**
     * Leaves id and filePath null, allowing construction before the setters fill in the values.
     */
    public MediaData() {
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    
}
