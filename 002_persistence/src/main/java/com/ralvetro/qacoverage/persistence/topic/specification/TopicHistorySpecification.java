/*
 * Turns one search criterion into a predicate on topic field history entries. It can search a
 * topic's history by text, author, edited field title or test case key, or restrict the history to
 * a single topic.
 */
package com.ralvetro.qacoverage.persistence.topic.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;

import java.util.UUID;
import java.util.regex.Pattern;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on TopicFieldHistory (a topic history entry) from a single SearchCriteria.
 * The operation is matched ignoring case; an unknown operation gives null, which Spring Data treats
 * as no restriction. The group-by settings of the criteria are not used: history entries have no
 * "key" attribute, and joins are made distinct instead.
 */
public class TopicHistorySpecification implements Specification<TopicFieldHistory> {

    private static final long serialVersionUID = 1L;

    /**
     * Accepts only the canonical 8-4-4-4-12 hexadecimal text. Checking the value against it first
     * keeps malformed input from reaching UUID.fromString, which would throw
     * IllegalArgumentException.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicHistorySpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<TopicFieldHistory> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("topicId")
                && criteria.getValue() != null && UUID_PATTERN.matcher(criteria.getValue().toString()).matches()) {
            // The value is the topic id, as a UUID or its text; any other value gives no restriction.
            return builder.equal(root.join("topic").get("id"), UUID.fromString(criteria.getValue().toString()));
        } else if (criteria.getOperation().equalsIgnoreCase("likeUserFullName")) {
            // The LEFT join keeps entries that have no creator in the join, but their null full
            // name never matches the pattern.
            return builder.like(root.join("createdBy", JoinType.LEFT).get("fullName"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeFieldTitle")) {
            // Any title, in any language, of the edited field.
            query.distinct(true);
            // The join to the titles collection yields one row per matching title. Without the
            // distinct set above, an entry with two matching titles would come back twice.
            return builder.like(root.join("editedTopicField", JoinType.LEFT).join("topicFieldTitles", JoinType.LEFT)
                    .get("title"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeTestCaseKey")) {
            // Distinct is needed for the same reason: the join yields one row per matching test
            // case update value, and distinct collapses them to a single entry.
            query.distinct(true);
            return builder.like(root.join("topicFieldHistoryTestRunTestCaseUpdateValues", JoinType.LEFT)
                    .get("testCaseKey"), "%" + criteria.getValue() + "%");
        }
        // Reached for unknown operations, and also for topicId when the value is null or fails the
        // UUID check above.
        return null;
    }
}
