/*
 * Builds a JPA Criteria predicate over TopicTopicLink rows from one SearchCriteria, for use as a
 * Spring Data Specification. Each link has a topicLinker side and a topicLinked side, and the
 * branches join one side to filter by its id or its category name. Other branches filter by
 * whether the link type is bidirectional. As in the topic specification, an optional GROUP BY is
 * added first, operations are compared ignoring case, and null is returned when no branch matches.
 */
package com.ralvetro.qacoverage.persistence.topic.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicTopicLink;

import java.util.Collection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

public class TopicTopicLinkSpecification implements Specification<TopicTopicLink> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    public TopicTopicLinkSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    public Predicate toPredicate
            (Root<TopicTopicLink> root, CriteriaQuery<?> query, CriteriaBuilder builder) {

        // The grouping is set on the query before the operation is examined, so it applies even
        // when toPredicate returns null.
        if (criteria.isWithGroupBy()) {
            query.groupBy(root.get(criteria.getGroupByKey()).as(String.class));
        }

        if (criteria.getOperation().equalsIgnoreCase("equalTopicLinker") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("topicLinker").get("id"), UUID.fromString(criteria.getValue().toString()));
        } else if (criteria.getOperation().equalsIgnoreCase("equalTopicLinked") && isUUID(criteria.getValue().toString())) {
            return builder.equal(root.join("topicLinked").get("id"), UUID.fromString(criteria.getValue().toString()));
        } else if (criteria.getOperation().equalsIgnoreCase("inTopicCategories") && isList(criteria.getValue())) {
            return root.join("topicLinked").join("topicCategory").get("name").in(criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalLinkIsBidirectional")) {
            // "true" or "false" in any case maps to a Boolean; any other string yields null for
            // the comparison.
            Boolean value = "true".equalsIgnoreCase(criteria.getValue().toString()) ? Boolean.TRUE : "false".equalsIgnoreCase(criteria.getValue().toString()) ? Boolean.FALSE : null;
            return builder.equal(root.join("topicLinkType").get("isBidirectional"), value);
        } else if (criteria.getOperation().equalsIgnoreCase("equalTopicCategory")) {
            // LIKE is used without added % signs, so this is an exact name match unless the value
            // itself contains % or _ wildcards.
            return builder.like(root.join("topicLinked").join("topicCategory").get("name"),
                    criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("equalTopicLinkerCategory")) {
            return builder.like(root.join("topicLinker").join("topicCategory").get("name"),
                    criteria.getValue().toString());
        } else if (criteria.getOperation().equalsIgnoreCase("inTopicLinkerCategories") && isList(criteria.getValue())) {
            return root.join("topicLinker").join("topicCategory").get("name").in(criteria.getValue());
        }
        return null;
    }

    private boolean isList(Object object) {
        // Any Collection passes, including sets and empty collections.
        return (object instanceof Collection);
    }

    private boolean isUUID(String string) {
        // Only the third group starting with 3 or 4 and the fourth starting with lowercase 8, 9, a
        // or b match.
        String regex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[34][0-9a-fA-F]{3}"
                + "-[89ab][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(string);
        return m.matches();
    }
}
