/*
 * Holds a list of media ids paired with a single step id. Lombok generates the getters, setters
 * and both constructors, so the class has no logic of its own.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@ApiModel(value = "TopicTestScriptMediaData",
    description = "Topic test script Patch media Data List Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTestScriptMediaData {

  /**
   * After the no-args constructor this list is null, and nothing here checks it before use.
   */
  @ApiModelProperty(position = 1, value = "mediaIds", example = "mediaIds")
  List<String> mediaIds;

  @ApiModelProperty(position = 2, value = "stepId", example = "stepId")
  String stepId;

}
