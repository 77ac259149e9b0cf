/*
 * Spring Data Specification that turns one SearchCriteria into a filter on User. Besides the
 * shared "like", "notEqual" and "equalAccount" forms, it matches the joined role's name with
 * "likeUserRoleName" and maps the status text shown to users onto a boolean attribute with
 * "equalEnabled". Every branch except "equalAccount" and "likeUserRoleName" reads the attribute
 * name from the criteria key.
 */
package com.ralvetro.qacoverage.persistence.user.specification;

import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on User from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class UserSpecification implements Specification<User> {

    /**
     * Spring Data's Specification extends Serializable, so the class declares its own version id.
     */
    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public UserSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<User> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // Contains match: the value "smi" becomes the pattern "%smi%", which matches "Smith"
            // only where the database compares without case.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("notEqual")) {
            return builder.notEqual(root.get(criteria.getKey()), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // An inner join, so users with no account are left out; the criteria key is ignored
            // here.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        } else if (criteria.getOperation().equalsIgnoreCase("likeUserRoleName")) {
            // Users without a role yield a null name on the left join, and LIKE on null is never
            // true, so they are not returned.
            return builder.like(root.join("userRole", JoinType.LEFT).get("name"), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalEnabled")) {
            // The status as shown to users: "ACTIVE" (or "true") for enabled, "INACTIVE" (or
            // "false") for disabled, in any case. Any other text gives no restriction.
            String text = String.valueOf(criteria.getValue());
            // Traced: "Active" gives TRUE, "FALSE" gives FALSE, and "yes" gives null.
            // String.valueOf turns a null value into the text "null", which also gives null.
            Boolean enabled = ("ACTIVE".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text)) ? Boolean.TRUE
                    : ("INACTIVE".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) ? Boolean.FALSE : null;
            // A null here adds no condition, so an unrecognised status shows every user rather
            // than none; the key must name a boolean attribute.
            return enabled == null ? null : builder.equal(root.get(criteria.getKey()), enabled);
        }
        return null;
    }
}
