/*
 * Turns one search criterion into a predicate on topic attachments. It can restrict attachments to
 * one topic or by visibility, or match the creator's full name or the attached file's name as
 * substrings.
 */
package com.ralvetro.qacoverage.persistence.topic.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicMedia;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on TopicMedia (a topic attachment) from a single SearchCriteria. The
 * operation is matched ignoring case; an unknown operation gives null, which Spring Data treats as
 * no restriction.
 */
public class TopicMediaSpecification implements Specification<TopicMedia> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicMediaSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<TopicMedia> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("equalTopic")) {
            // Uses an inner join to topic. The value is compared with the topic id as passed, so
            // it must have the id's Java type.
            return builder.equal(root.join("topic").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("isVisible")) {
            // The attribute comes from the key, not from the operation name. The caller must
            // therefore pass the visibility attribute's name and a value of matching type.
            return builder.equal(root.get(criteria.getKey()), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("creatorFullName")) {
            return builder.like(root.join("creator", JoinType.LEFT).get("fullName"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("mediaFileName")) {
            // The LEFT joins on creator and media keep rows with a missing link in the query, but
            // a null name never matches.
            return builder.like(root.join("media", JoinType.LEFT).get("fileName"), "%" + criteria.getValue() + "%");
        }
        return null;
    }
}
