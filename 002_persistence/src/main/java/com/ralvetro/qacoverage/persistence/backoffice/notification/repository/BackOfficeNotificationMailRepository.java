/*
 * Spring Data repository for back-office notification recipients, offering paged filtering and a
 * lookup of recipients by category and active flag.
 */
package com.ralvetro.qacoverage.persistence.backoffice.notification.repository;

import com.ralvetro.qacoverage.persistence.backoffice.notification.entity.BackOfficeNotificationMail;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

public interface BackOfficeNotificationMailRepository extends JpaRepository<BackOfficeNotificationMail, UUID> {

    Page<BackOfficeNotificationMail> findAll(Specification<BackOfficeNotificationMail> filter, Pageable pageable);

    int count(Specification<BackOfficeNotificationMail> filter);

    /**
     * Exact match on both values, e.g. a category with true yields its active recipients; returns
     * an empty list when none match.
     */
    List<BackOfficeNotificationMail> findByNotificationCategoryAndIsActive(String notificationCategory, boolean isActive);
}
