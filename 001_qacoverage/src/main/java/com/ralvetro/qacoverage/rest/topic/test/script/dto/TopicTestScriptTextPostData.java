/*
 * Holds a script's text and an optional expected result. Lombok adds the accessors and the no-args
 * and all-args constructors next to the one-argument constructor written here.
 */
package com.ralvetro.qacoverage.rest.topic.test.script.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@ApiModel(value = "TopicTestScriptTextPostData",
    description = "TopicTestScriptTextPostData Data Model")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TopicTestScriptTextPostData {

  @ApiModelProperty(position = 1, value = "scriptText",
      example = "scriptText ; for GHERKIN| PLAIN_TEXT | ONE_RICH_STEP cases")
  String scriptText;
  @ApiModelProperty(position = 1, value = "expectedResult",
      example = "expectedResult ; Only for ONE_RICH_STEP")
  String expectedResult;

  /**
   * Sets only the script text and leaves expectedResult null, matching the example text, which
   * ties the expected result to ONE_RICH_STEP alone.
   */
  public TopicTestScriptTextPostData(String scriptText) {
    this.scriptText = scriptText;
  }

}
