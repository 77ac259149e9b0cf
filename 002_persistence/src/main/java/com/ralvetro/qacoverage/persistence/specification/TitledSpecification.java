/*
 * Base for specifications whose entity has an account and a list of per-language title rows. The
 * subclass passes the name of that list, and toPredicate handles the three shared operations
 * before passing anything else to otherPredicate. Subclasses override only otherPredicate and read
 * the protected criteria there.
 */
package com.ralvetro.qacoverage.persistence.specification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * The operations shared by the specifications of entities that belong to an account and carry
 * translated titles: equalAccount, likeTitle and likeTitleLang. The operation is matched ignoring
 * case; an operation of none of them goes to {@link #otherPredicate}. likeTitle and likeTitleLang
 * share one join on the titles, so combined with and() they match a title in that language.
 */
public abstract class TitledSpecification<T> implements Specification<T> {

    private static final long serialVersionUID = 1L;

    protected final SearchCriteria criteria;

    /**
     * Attribute name of the title collection, for example "testResultStatusTitles" for
     * TestResultStatusSpecification. Its elements must have title and language attributes.
     */
    private final String titles;

    /**
     * @param criteria the condition to turn into a predicate
     * @param titles the entity's list of titles
     */
    protected TitledSpecification(SearchCriteria criteria, String titles) {
        this.criteria = criteria;
        this.titles = titles;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Inner join: an entity without an account never matches.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeTitle")) {
            // The left join on the titles yields one row per title, so without distinct an entity
            // with two matching titles would be listed twice.
            query.distinct(true);
            return builder.like(SpecificationJoins.leftJoin(root, titles).<String>get("title"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeTitleLang")) {
            // The value is a language code, compared exactly.
            query.distinct(true);
            // Joins language on the same shared title join, so likeTitle "abc" and likeTitleLang
            // "en" combined match only entities that have a title containing abc written in en.
            return builder.equal(SpecificationJoins.leftJoin(root, titles).join("language", JoinType.LEFT).get("code"),
                    criteria.getValue());
        }
        return otherPredicate(root, query, builder);
    }

    /**
     * The entity's own operations; null (Spring Data: no restriction) for an unknown one.
     */
    protected Predicate otherPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        return null;
    }
}
