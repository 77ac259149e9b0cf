/*
 * Turns one SearchCriteria into a JPA Criteria predicate on Account, so several instances can be
 * combined into one repository query. toPredicate reads the operation, key and value from the held
 * criteria and picks one branch: a text match, equality, a date matched or ranged as text, or a
 * match through the users or language joins. The username branches set distinct on the shared
 * query, so an account reached through several users comes back once.
 */
package com.ralvetro.qacoverage.persistence.account.specification;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on Account from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class AccountSpecification implements Specification<Account> {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor and never null-checked, so a null criteria or operation throws
     * NullPointerException when the query is built.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public AccountSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<Account> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // The key must name an attribute of Account, or root.get fails with
        // IllegalArgumentException. A null value is concatenated as the text "null".
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The value is wrapped in % on both sides, so "abc" becomes "%abc%" and matches
            // anywhere; any % or _ in the value also acts as a wildcard.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equal")) {
            return builder.equal(root.get(criteria.getKey()), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("notEqual")) {
            return builder.notEqual(root.get(criteria.getKey()), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeDate")) {
            // The date is compared in its database text form, e.g. "2024-03-01 10:00:00", so a
            // keyword such as "2024-03" matches every date of that month.
            return builder.like(root.get(criteria.getKey()).as(String.class), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("between")
                && criteria.getValue() instanceof String[] && ((String[]) criteria.getValue()).length == 2) {
            // Both bounds are inclusive and compared as text, so they take the same
            // "yyyy-MM-dd HH:mm:ss" form (or a prefix of it) as the stored dates.
            String[] bounds = (String[]) criteria.getValue();
            // Only a String array of exactly two elements reaches this branch; any other value
            // falls through the remaining checks to null.
            Expression<String> date = root.get(criteria.getKey()).as(String.class);
            // Only the upper bound needs a prefix match, because a prefix already sorts below
            // every longer text that starts with it, so the lower bound's >= holds on its own.
            String upper = bounds[1].trim();
            // Example: bounds "2024-03-01" and "2024-03-31" keep "2024-03-31 18:00:00". As text it
            // is above the upper bound, but like "2024-03-31%" still takes it, so a date-only
            // upper bound covers its whole day.
            return builder.and(builder.greaterThanOrEqualTo(date, bounds[0].trim()),
                    builder.or(builder.lessThanOrEqualTo(date, upper), builder.like(date, upper + "%")));
        } else if (criteria.getOperation().equalsIgnoreCase("equalUsername")) {
            // Matches accounts having at least one user with this username.
            query.distinct(true);
            // Left join, so an account without users gets a null username, which equal never
            // matches. distinct applies to the whole query, even when this predicate is combined
            // with others.
            return builder.equal(root.join("users", JoinType.LEFT).get("username"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeUsername")) {
            query.distinct(true);
            // Same join and distinct as the equal branch; the username is matched as a substring,
            // so "ann" finds "joanne".
            return builder.like(root.join("users", JoinType.LEFT).get("username"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeLanguage")) {
            // Unlike the username branches, this one leaves distinct unset.
            return builder.like(root.join("language", JoinType.LEFT).get("name"), "%" + criteria.getValue() + "%");
        }
        // Reached for every unmatched operation, including "between" with a malformed value.
        return null;
    }
}
