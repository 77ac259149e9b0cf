/*
 * Turns one SearchCriteria into a substring predicate on BackOfficeNotificationMail for Spring
 * Data repository queries. "like" is the only operation it handles, and any other yields null.
 */
package com.ralvetro.qacoverage.persistence.backoffice.notification.specification;

import com.ralvetro.qacoverage.persistence.backoffice.notification.entity.BackOfficeNotificationMail;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on BackOfficeNotificationMail from a single SearchCriteria. The operation is
 * matched ignoring case; an unknown operation gives null, which Spring Data treats as no
 * restriction.
 */
public class BackOfficeNotificationMailSpecification implements Specification<BackOfficeNotificationMail> {

    private static final long serialVersionUID = 1L;

    /**
     * Kept for the instance's lifetime; toPredicate reads it and its operation without null
     * checks.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public BackOfficeNotificationMailSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<BackOfficeNotificationMail> root, CriteriaQuery<?> query,
            CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The key must name an attribute of BackOfficeNotificationMail. The value is wrapped
            // in %, so "alert" becomes "%alert%" and matches anywhere in the text.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        }
        return null;
    }
}
