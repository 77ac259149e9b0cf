/*
 * Carries one page of account results back to the client, with the overall match count beside the
 * page so the client can work out how many pages exist.
 */
package com.ralvetro.qacoverage.rest.account.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * One page of accounts. total counts every matching account, not only this page.
 */
@ApiModel(value = "AccountDataList", description = "AccountDataList Data Model")
public class AccountDataList {

    /**
     * For a page of 20 taken from 45 matches, this is 45 while accounts holds 20 entries.
     */
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;

    @ApiModelProperty(position = 2, value = "accounts", example = "accounts")
    List<AccountData> accounts;


    /**
     * Stores the given list itself, not a copy, so later changes to that list show here.
     */
    public AccountDataList(int total, List<AccountData> accounts) {
        this.total = total;
        this.accounts = accounts;
    }


    public AccountDataList() {
    }


    public int getTotal() {
        return total;
    }


    public void setTotal(int total) {
        this.total = total;
    }


    public List<AccountData> getAccounts() {
        return accounts;
    }


    public void setAccounts(List<AccountData> accounts) {
        this.accounts = accounts;
    }

}
