/*
 * Turns one SearchCriteria into a predicate on Sprint for list filters: exact project id,
 * substring and negated substring on a text attribute, substring on a date's text form, and
 * inclusive lower and upper date bounds. For the attribute operations the key names the Sprint
 * attribute. A caller builds a date range by combining a greaterThan and a lesserThan
 * specification with and().
 */
package com.ralvetro.qacoverage.persistence.sprint.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.sprint.entity.Sprint;

import java.sql.Timestamp;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on Sprint from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class SprintSpecification implements Specification<Sprint> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public SprintSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<Sprint> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // Branches are tested in order with equalsIgnoreCase, so "LIKE" and "like" pick the same
        // predicate.
        if (criteria.getOperation().equalsIgnoreCase("equalProject")) {
            // The key is only a label; the value is the project id.
            return builder.equal(root.join("project").get("id"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The key must name a String attribute; the value "spr" gives "%spr%". Rows whose
            // attribute is null never match, unlike with notLike.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("notLike")) {
            // Rows whose attribute is null are kept.
            Path<String> path = root.get(criteria.getKey());
            // NOT LIKE on a null yields unknown in SQL and would drop the row; the isNull branch
            // keeps such sprints when filtering out, say, "old".
            return builder.or(builder.isNull(path), builder.notLike(path, "%" + criteria.getValue() + "%"));
        } else if (criteria.getOperation().equalsIgnoreCase("likeDate")) {
            // The date is compared in its database text form, e.g. "2024-03-01 10:00:00".
            return builder.like(root.get(criteria.getKey()).as(String.class), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("greaterThan")) {
            // Inclusive bound, as for the other date-range criteria; the value must be a Timestamp.
            return builder.greaterThanOrEqualTo(root.get(criteria.getKey()).as(Timestamp.class),
                    (Timestamp) criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("lesserThan")) {
            // Inclusive, like greaterThan. A value that is not a Timestamp makes the cast throw
            // ClassCastException when the predicate is built.
            return builder.lessThanOrEqualTo(root.get(criteria.getKey()).as(Timestamp.class),
                    (Timestamp) criteria.getValue());
        }
        return null;
    }
}
