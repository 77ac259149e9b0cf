/*
 * Declares saving of topic field history and its paged, newest-first listing for one topic, with
 * and without a keyword. Each listing has a matching count for working out the page total.
 */
package com.ralvetro.qacoverage.service.topic.history;

import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;

import java.util.List;

public interface TopicFieldHistoyService {

	TopicFieldHistory save(TopicFieldHistory topicFieldHistory);

	List<TopicFieldHistory> getListByTopicPerPage(Topic topic, int selectedPage, int limit);

	int countByTopic(Topic topic);

	List<TopicFieldHistory> getListByTopicPerPageAndKeyword(Topic topic, int selectedPage, int limit, String search);

	int countByTopicAndKeyword(Topic topic, String search);
	
}
