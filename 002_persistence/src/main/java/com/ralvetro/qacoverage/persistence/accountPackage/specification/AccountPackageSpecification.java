/*
 * Turns one SearchCriteria into a predicate on AccountPackage. It matches text on a direct
 * attribute, on the text form of a price in the priceRanges collection, or on a topic category's
 * name. The two collection branches join and set distinct on the shared query, so a package
 * matched through several rows comes back once.
 */
package com.ralvetro.qacoverage.persistence.accountPackage.specification;

import com.ralvetro.qacoverage.persistence.accountPackage.entity.AccountPackage;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on AccountPackage from a single SearchCriteria. The operation is matched
 * ignoring case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class AccountPackageSpecification implements Specification<AccountPackage> {

    private static final long serialVersionUID = 1L;

    /**
     * Dereferenced without checks in toPredicate, so a null criteria or operation throws
     * NullPointerException.
     */
    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public AccountPackageSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<AccountPackage> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The value is wrapped in %, so "pro" becomes "%pro%"; any % or _ in the value also
            // acts as a wildcard.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likePrice")) {
            // Matches a package when any of its price ranges has a price whose text contains the
            // value. Left joins keep packages without price ranges for the other OR branches.
            query.distinct(true);
            // The price is cast to text, so the value "9" matches any price whose text form
            // contains a 9, such as 19 or 90.
            return builder.like(root.join("priceRanges", JoinType.LEFT).get("price").as(String.class),
                    "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("likeTopicCategoryName")) {
            query.distinct(true);
            // A package without categories stays in the joined rows, but its null name never
            // satisfies this like.
            return builder.like(root.join("topicCategories", JoinType.LEFT).get("name"),
                    "%" + criteria.getValue() + "%");
        }
        return null;
    }
}
