/*
 * Holds a code script attached to a topic field: an id, the script language, the script text and a
 * display height. The height carries a Bean Validation minimum, and the Swagger annotations mark
 * all four properties read-only. The constructor takes a primitive int height, while the field and
 * setter use a nullable Integer.
 */
package com.ralvetro.qacoverage.rest.topic.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.Min;

@ApiModel(value = "TopicFieldScriptData", description = "TopicField Script Data Model")
public class TopicFieldScriptData {

    @ApiModelProperty(position = 1, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "id : UUID", example = "UUID ; READ ONLY")
    String id;
    /**
     * The language is a free-form String; the names listed in the example text are documentation
     * only and are not checked here.
     */
    @ApiModelProperty(position = 2, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "scriptLanguage", example = "scriptLanguage [CURL, PHP, PYTHON, RUBY, NODE_JS, JAVA, DOT_NET]")
    String scriptLanguage;
    @ApiModelProperty(position = 3, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "script", example = "script")
    String script;
    @ApiModelProperty(position = 4, accessMode = ApiModelProperty.AccessMode.READ_ONLY, value = "height", example = "250")
    @Min(100)
    Integer height;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScriptLanguage() {
        return scriptLanguage;
    }

    public void setScriptLanguage(String scriptLanguage) {
        this.scriptLanguage = scriptLanguage;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * The int height is autoboxed into the Integer field, so objects built here always have a
     * non-null height. Objects from the no-arg constructor have a null height until setHeight is
     * called.
     */
    public TopicFieldScriptData(String id, String scriptLanguage, String script, int height) {
        this.id = id;
        this.scriptLanguage = scriptLanguage;
        this.script = script;
        this.height = height;
    }

    public TopicFieldScriptData() {
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
