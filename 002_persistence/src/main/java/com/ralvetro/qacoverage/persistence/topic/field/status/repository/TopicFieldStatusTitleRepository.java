/*
 * Looks up the per-language titles of a topic field status through derived queries on the title's
 * status, language and account paths.
 */
package com.ralvetro.qacoverage.persistence.topic.field.status.repository;

import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatusTitle;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TopicFieldStatusTitleRepository
    extends JpaRepository<TopicFieldStatusTitle, UUID> {

  TopicFieldStatusTitle findByTopicFieldStatusIdAndLanguageId(UUID topicFieldStatusId, UUID languageId);
  
  List<TopicFieldStatusTitle> findByTopicFieldStatusId(UUID tfsId);

  /**
   * Walks from title to status to account, so a title text is matched within one account and
   * language code; it returns null when nothing matches.
   */
  public TopicFieldStatusTitle findByLanguageCodeAndTitleAndTopicFieldStatusAccountId(
      String languageCode, String title, UUID id);

}
