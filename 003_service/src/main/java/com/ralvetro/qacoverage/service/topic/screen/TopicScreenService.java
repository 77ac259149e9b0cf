/*
 * Declares the service contract for topic screens and what they contain: rows, row containers and
 * container fields. Screens are paged, counted, listed and looked up by account name. The nested
 * pieces are fetched by id, saved and deleted one at a time. Order-based queries return the
 * siblings before, after or between given rows or fields, and two helpers report the highest order
 * value in use.
 */
package com.ralvetro.qacoverage.service.topic.screen;

import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRow;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainerField;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TopicScreenService {

    /**
     * selectedPage is a zero-based page index and limit is the page size; TopicScreenServiceImpl
     * passes both to PageRequest.of and sorts results newest first by createdAt.
     */
    List<TopicScreen> getAllPerPageByAccountAndKeyword(int selectedPage, int limit, String search, User connectedUser, String accountName);

    List<TopicScreen> getAllPerPageByAccount(int selectedPage, int limit, User connectedUser, String accountName);

    int countAllByAccount(User connectedUser, String accountName);

    int countAllByKeywordAndAccount(String search, User connectedUser, String accountName);

    TopicScreen getScreenByNameAndAccount(String name, String accountName);

    TopicScreen save(TopicScreen topicScreen);

    TopicScreen get(UUID id);

    void delete(TopicScreen topicScreen);

    List<TopicScreen> getAllByAccount(String accountName);

    TopicScreenRowContainer getTopicScreenRowContainer(UUID topicScreenRowContainerId);

    TopicScreenRow getTopicScreenRow(UUID topicScreenRowId);

    TopicScreenRowContainerField getTopicScreenRowContainerField(UUID topicScreenRowContainerFieldId);

    /**
     * TopicScreenServiceImpl returns 0 when the container has no fields, otherwise the largest
     * order value among them.
     */
    int getLastFieldOrderByScreenRowContainer(TopicScreenRowContainer topicScreenRowContainer);

    int getLastRowOrderByScreen(TopicScreen topicScreen);

    TopicScreenRowContainer saveTopicScreenRowContainer(TopicScreenRowContainer topicScreenRowContainer);

    TopicScreenRowContainerField saveTopicScreenRowContainerField(TopicScreenRowContainerField topicScreenRowContainerField);

    TopicScreenRow saveTopicScreenRow(TopicScreenRow topicScreenRow);

    void deleteTopicScreenRow(TopicScreenRow topicScreenRow);

    void deleteTopicScreenRowContainerField(TopicScreenRowContainerField topicScreenRowContainerField);

    /**
     * In TopicScreenServiceImpl, the before, after and between lookups stay inside the given
     * item's own container or screen and return results in ascending order.
     */
    List<TopicScreenRowContainerField> getTopicScreenRowContainerFieldsBeforeSelected(TopicScreenRowContainerField topicScreenRowContainerField);

    List<TopicScreenRow> getTopicScreenRowsBeforeSelected(TopicScreenRow topicScreenRow);

    /**
     * The result depends on which argument has the larger order value; TopicScreenServiceImpl
     * includes the second argument's position only when it lies after the first.
     */
    List<TopicScreenRowContainerField> getTopicScreenRowContainerFieldsBetweenSelected(TopicScreenRowContainerField topicScreenRowContainerField, TopicScreenRowContainerField afterTopicScreenRowContainerField);

    List<TopicScreenRow> getTopicScreenRowsBetweenSelected(TopicScreenRow topicScreenRow, TopicScreenRow afterTopicScreenRow);

    List<TopicScreenRowContainerField> getTopicScreenRowContainerFieldsAfterSelected(TopicScreenRowContainerField topicScreenRowContainerField);

    List<TopicScreenRow> getTopicScreenRowsAfterSelected(TopicScreenRow topicScreenRow);

    /**
     * Both lookups return null when nothing matches; when several fields match,
     * TopicScreenServiceImpl returns the first one the query yields.
     */
    TopicScreenRowContainerField getTopicScreenFieldByFieldIdAndScreenId(UUID fieldId, UUID screenId);

    TopicScreenRowContainerField getTopicFieldByTopicFieldTypeAndScreenId(TopicFieldType fieldType, UUID screenId);

}
