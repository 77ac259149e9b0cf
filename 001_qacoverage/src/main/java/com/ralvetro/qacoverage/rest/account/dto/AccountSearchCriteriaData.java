/*
 * Holds one account search condition as three raw strings bound from a request. Nothing here
 * checks that the field or operation name is known, so a misspelt value passes through unchanged.
 */
package com.ralvetro.qacoverage.rest.account.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * One account search criterion: a field, an operation on it and the value to compare with.
 */
@ApiModel(value = "AccountSearchCriteriaData", description = "AccountSearchCriteriaData Data Model")
public class AccountSearchCriteriaData {

    /**
     * Field to search on, given by its name, as in the example NAME.
     */
    @ApiModelProperty(position = 1, value = "searchField", example = "NAME")
    String searchField;

    @ApiModelProperty(position = 2, value = "searchOperation", example = "EQUAL")
    String searchOperation;

    @ApiModelProperty(position = 3, value = "searchValue", example = "searchValue")
    String searchValue;


    /**
     * Argument order is field, operation, value; all three are strings, so swapping two of them
     * still compiles.
     */
    public AccountSearchCriteriaData(String searchField, String searchOperation, String searchValue) {
        this.searchField = searchField;
        this.searchOperation = searchOperation;
        this.searchValue = searchValue;
    }


    public AccountSearchCriteriaData() {
    }


    public String getSearchField() {
        return searchField;
    }


    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }


    public String getSearchOperation() {
        return searchOperation;
    }


    public void setSearchOperation(String searchOperation) {
        this.searchOperation = searchOperation;
    }


    public String getSearchValue() {
        return searchValue;
    }


    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

}
