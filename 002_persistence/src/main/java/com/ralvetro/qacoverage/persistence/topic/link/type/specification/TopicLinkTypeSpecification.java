/*
 * Turns one search criterion into a predicate on topic link types. Searches on titles come from
 * the titled base class, which is given the topicLinkTypeTitles collection, and otherPredicate
 * adds an exclusion search on a plain attribute named by the criterion key.
 */
package com.ralvetro.qacoverage.persistence.topic.link.type.specification;

import com.ralvetro.qacoverage.persistence.topic.link.type.entity.TopicLinkType;
import com.ralvetro.qacoverage.persistence.specification.SearchCriteria;
import com.ralvetro.qacoverage.persistence.specification.TitledSpecification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * Builds one predicate on TopicLinkType from a single SearchCriteria: the operations of
 * TitledSpecification on its titles, plus notLike on the key.
 */
public class TopicLinkTypeSpecification extends TitledSpecification<TopicLinkType> {

    private static final long serialVersionUID = 1L;

    /**
     * @param criteria the condition to turn into a predicate
     */
    public TopicLinkTypeSpecification(SearchCriteria criteria) {
        super(criteria, "topicLinkTypeTitles");
    }

    @Override
    protected Predicate otherPredicate(Root<TopicLinkType> root, CriteriaQuery<?> query, CriteriaBuilder builder) {
        // Example: key "name" and value "parent" keep link types whose name is null or does not
        // contain "parent". SQL NOT LIKE alone drops null rows, which is why the OR with isNull is
        // needed.
        if (criteria.getOperation().equalsIgnoreCase("notLike")) {
            // Rows whose attribute is null are kept.
            Path<String> path = root.get(criteria.getKey());
            return builder.or(builder.isNull(path), builder.notLike(path, "%" + criteria.getValue() + "%"));
        }
        return null;
    }
}
