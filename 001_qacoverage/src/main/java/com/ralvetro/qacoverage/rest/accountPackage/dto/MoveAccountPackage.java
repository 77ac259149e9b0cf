/*
 * Holds one value for moving an account package. Per its API note, that value is either a UUID or
 * the literal FIRST, and the class stores it without checking which.
 */
package com.ralvetro.qacoverage.rest.accountPackage.dto;

import io.swagger.annotations.ApiModelProperty;

public class MoveAccountPackage {
    @ApiModelProperty(position = 1, value = "UUID || FIRST", example = "UUID || FIRST")
    String after;

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public MoveAccountPackage(String after) {
        this.after = after;
    }

    public MoveAccountPackage() {
    }
}
