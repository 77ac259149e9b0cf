package com.ralvetro.qacoverage.service.backOffice.notification;

import com.ralvetro.qacoverage.persistence.backoffice.notification.entity.BackOfficeNotificationMail;

import java.util.List;
import java.util.UUID;

/**
 * Paging is zero-based. Keyword search matches email or notification category.
 */
public interface BackOfficeNotificationMailService {

    /**
     * Uses the same filter as getAllPerPageAndKeyword, so the page count agrees with the pages
     * returned.
     */
    int countAllByKeyword(String search);

    /**
     * Return all Back Office Notification mails matching the keyword.
     *
     * @param selectedPage   the selected page
     * @param limit          the page size
     * @param search         the keyword searched in email and notification category
     */
    List<BackOfficeNotificationMail> getAllPerPageAndKeyword(int selectedPage, int limit, String search);

    /**
     * Count all Back Office Notification mails
     */
    int countAll();

    /**
     * Return all Back Office Notification mails
     */
    List<BackOfficeNotificationMail> getAllPerPage(int selectedPage, int limit);

    /**
     * Return Back Office Notification mail by id
     */
    BackOfficeNotificationMail getById(UUID id);

    /**
     * Save a Back Office Notification mail
     */
    void save(BackOfficeNotificationMail backOfficeNotificationMail);

    /**
     * Delete a Back Office Notification mail
     */
    void delete(BackOfficeNotificationMail email);

    /**
     * Get all active Back Office Notification mail by notification category
     */
    List<BackOfficeNotificationMail> getAllActiveMails(String categoryName);
}
