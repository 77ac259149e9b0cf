/*
 * Wraps a list of AccountSearchCriteriaData as one documented API model. The constructor and
 * setter keep the list reference as passed, without copying it.
 */
package com.ralvetro.qacoverage.rest.account.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "AccountSearchCriteriaDataList", description = "AccountSearchCriteriaDataList Data Model")
public class AccountSearchCriteriaDataList {

    @ApiModelProperty(position = 1, value = "searchCriterias", example = "searchCriterias")
    List<AccountSearchCriteriaData> searchCriterias;


    public List<AccountSearchCriteriaData> getSearchCriterias() {
        return searchCriterias;
    }


    public void setSearchCriterias(List<AccountSearchCriteriaData> searchCriterias) {
        this.searchCriterias = searchCriterias;
    }

    public AccountSearchCriteriaDataList(List<AccountSearchCriteriaData> searchCriterias) {
        this.searchCriterias = searchCriterias;
    }


    /**
     * Leaves searchCriterias null until setSearchCriterias is called, so getSearchCriterias can
     * return null.
     */
    public AccountSearchCriteriaDataList() {
    }


}
