/*
 * A static helper that finds or creates a left join on a named attribute of a query root or join,
 * so several specifications in one query share a single joined alias. The class holds no state and
 * cannot be instantiated.
 */
package com.ralvetro.qacoverage.persistence.specification;

import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;

/**
 * Joins shared by the criteria of one query.
 */
public final class SpecificationJoins {

    private SpecificationJoins() {
    }

    /**
     * Reuses the left join on the attribute made by an earlier criterion of the same query, or makes
     * it, so that criteria combined with and() apply to the same joined row.
     */
    @SuppressWarnings("unchecked")
    public static <X, Y> Join<X, Y> leftJoin(From<?, X> from, String attribute) {
        // Only left joins on the same attribute are reused; an inner join on it is ignored and a
        // second, left join is added.
        for (Join<X, ?> join : from.getJoins()) {
            if (join.getAttribute().getName().equals(attribute) && join.getJoinType() == JoinType.LEFT) {
                return (Join<X, Y>) join;
            }
        }
        return from.join(attribute, JoinType.LEFT);
    }
}
