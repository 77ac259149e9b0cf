/*
 * Field type names whose fields can be searched with CONTAINS.
 */
package com.ralvetro.qacoverage.service.topic.search.dto;

public enum ContainsOperatorFieldTypes {
	URL_FIELD,
	TEXT_FIELD,
	NUMBER_FIELD,
	TEXT_AREA,
	TITLE_FIELD,
	TOPIC_KEY,
	TOPIC_TITLE
}
