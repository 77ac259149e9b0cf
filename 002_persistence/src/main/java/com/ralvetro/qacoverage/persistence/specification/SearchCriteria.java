/*
 * Holds the parameters of one search condition as plain values that specification classes read
 * when they build predicates; it does no checking itself. The three constructors chain, and each
 * sets its extra fields after delegating to the shorter one. With no setters, every field stays
 * fixed once the object is built. Being Serializable lets the specifications that keep it as a
 * field be serialized as well.
 */
package com.ralvetro.qacoverage.persistence.specification;

import java.io.Serializable;

/**
 * One search condition handed to a JPA specification: the key (an attribute name, or just a label
 * for operations that name their own path), the operation that picks the predicate, and the value
 * to compare with. The optional group-by settings and additional option are read only by the
 * specifications that support them.
 */
public class SearchCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    /**
     * The specifications compare this ignoring case, so a null operation makes their toPredicate
     * throw NullPointerException.
     */
    private String operation;

    /**
     * Used as is in equality tests or concatenated into a LIKE pattern; list operations expect a
     * Collection here.
     */
    private Object value;

    /**
     * Stays false, and groupByKey stays null, when the three-argument constructor is used.
     */
    private boolean withGroupBy;

    private String groupByKey;

    /**
     * Stays null unless the six-argument constructor is used.
     */
    private Object additionalOption;

    /**
     * Builds a criteria without group-by and without additional option.
     */
    public SearchCriteria(String key, String operation, Object value) {
        this.key = key;
        this.operation = operation;
        this.value = value;
    }

    /**
     * Builds a criteria that also asks the specification to group the query by groupByKey.
     */
    public SearchCriteria(String key, String operation, Object value, boolean withGroupBy, String groupByKey) {
        this(key, operation, value);
        this.withGroupBy = withGroupBy;
        this.groupByKey = groupByKey;
    }

    /**
     * Builds a criteria with group-by and an additional option, e.g. the id of the topic field a
     * value must belong to.
     */
    public SearchCriteria(String key, String operation, Object value, boolean withGroupBy, String groupByKey,
            Object additionalOption) {
        this(key, operation, value, withGroupBy, groupByKey);
        this.additionalOption = additionalOption;
    }

    /** @return the attribute name or label */
    public String getKey() {
        return key;
    }

    /** @return the operation name */
    public String getOperation() {
        return operation;
    }

    /** @return the value to compare with */
    public Object getValue() {
        return value;
    }

    /** @return whether the query is grouped by groupByKey */
    public boolean isWithGroupBy() {
        return withGroupBy;
    }

    /** @return the attribute the query is grouped by */
    public String getGroupByKey() {
        return groupByKey;
    }

    /** @return the additional option, or null */
    public Object getAdditionalOption() {
        return additionalOption;
    }
}
