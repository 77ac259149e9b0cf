/*
 * Holds one page of notification mail DTOs together with a total count, which the listing endpoint
 * fills with the number of all matching records. The Swagger positions put total before the list
 * in the generated model.
 */
package com.ralvetro.qacoverage.rest.backOffice.notification.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class BackOfficeNotificationMailDataList {
    @ApiModelProperty(position = 1, value = "total", example = "total")
    int total;
    @ApiModelProperty(position = 2, value = "backOfficeNotificationMails", example = "backOfficeNotificationMails")
    List<BackOfficeNotificationMailData>backOfficeNotificationMails;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<BackOfficeNotificationMailData> getBackOfficeNotificationMails() {
        return backOfficeNotificationMails;
    }

    public void setBackOfficeNotificationMails(List<BackOfficeNotificationMailData> backOfficeNotificationMails) {
        this.backOfficeNotificationMails = backOfficeNotificationMails;
    }

    /**
     * total is independent of the list size; for example, 25 matches with limit 10 on page 3 gives
     * total 25 and a list of 5.
     */
    public BackOfficeNotificationMailDataList(int total, List<BackOfficeNotificationMailData> backOfficeNotificationMails) {
        this.total = total;
        this.backOfficeNotificationMails = backOfficeNotificationMails;
    }

    public BackOfficeNotificationMailDataList() {
    }
}
