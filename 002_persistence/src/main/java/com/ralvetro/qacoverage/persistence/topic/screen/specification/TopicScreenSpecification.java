/*
 * Turns one search criterion into a predicate on topic screens: either a substring match on any
 * attribute named by the key, or an exact match on the owning account's name.
 */
package com.ralvetro.qacoverage.persistence.topic.screen.specification;

import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * Builds one predicate on TopicScreen from a single SearchCriteria. The operation is matched ignoring
 * case; an unknown operation gives null, which Spring Data treats as no restriction.
 */
public class TopicScreenSpecification implements Specification<TopicScreen> {

    private static final long serialVersionUID = 1L;

    private SearchCriteria criteria;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicScreenSpecification(SearchCriteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Predicate toPredicate(Root<TopicScreen> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        if (criteria.getOperation().equalsIgnoreCase("like")) {
            // The key is used as an attribute name exactly as given, so it must name a String
            // attribute of TopicScreen. For example, the value "login" becomes the pattern
            // "%login%", which the database matches using its own case rules.
            return builder.like(root.get(criteria.getKey()), "%" + criteria.getValue() + "%");
        } else if (criteria.getOperation().equalsIgnoreCase("equalAccount")) {
            // Uses an inner join on account and compares the account's name, not its id.
            return builder.equal(root.join("account").get("name"), criteria.getValue());
        }
        return null;
    }
}
