/*
 * JPA entity storing an email address that receives back-office notifications of one category,
 * plus an active flag. Repository queries select recipients by category and flag.
 */
package com.ralvetro.qacoverage.persistence.backoffice.notification.entity;

import com.ralvetro.qacoverage.persistence.entity.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity(name = "qacoverage_bo_email_notification")
public class BackOfficeNotificationMail extends AbstractEntity {

    @Column(name = "email")
    private String email;

    /**
     * The field initializer makes no-arg instances active; the column default only covers rows
     * inserted without this column.
     */
    @Column(name = "is_active", columnDefinition = "bit default 1")
    private boolean isActive = true;

    @Column(name = "notification_category")
    private String notificationCategory;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getNotificationCategory() {
        return notificationCategory;
    }

    public void setNotificationCategory(String notificationCategory) {
        this.notificationCategory = notificationCategory;
    }

    /**
     * Whatever isActive is passed here replaces the default of true.
     */
    public BackOfficeNotificationMail(String email, boolean isActive, String notificationCategory) {
        this.email = email;
        this.isActive = isActive;
        this.notificationCategory = notificationCategory;
    }

    public BackOfficeNotificationMail() {
    }
}
