/*
 * Defines the service contract for custom topic fields and their parts: field types, per-language
 * titles, ordered list values and ordered status values. Fields are paged, counted and listed
 * within one account name, and single lookups return null when nothing matches. List and status
 * values each carry an integer order within their field. The last-order lookups give the highest
 * order in use, and the before, after and between queries return the values around a given order,
 * sorted ascending.
 */
package com.ralvetro.qacoverage.service.topic.field;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldStatusListValue;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldTitle;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldType;
import com.ralvetro.qacoverage.persistence.topic.field.status.entity.TopicFieldStatus;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.List;
import java.util.UUID;

public interface TopicFieldService {

    TopicFieldType saveTopicFieldType(TopicFieldType topicFieldType);

    TopicFieldType getByTopicFieldTypeName(String typeName);

    /**
     * selectedPage is zero-based; the keyword matches the field type, or a title in the connected
     * user's account language, and results come newest first.
     */
    List<TopicField> getAllPerPageAndKeyword(int selectedPage, int topicFieldPerPage, String keyword, User connectedUser, String accountName);

    int countAllByKeyword(String keyword, User connectedUser, String accountName);

    List<TopicField> getAllPerPage(int selectedPage, int topicFieldPerPage, User connectedUser, String accountName);

    int countAll(User connectedUser, String accountName);

    TopicField get(UUID id);

    TopicField save(TopicField topicField);

    TopicFieldTitle saveTitle(TopicFieldTitle topicFieldTitle);

    List<TopicFieldTitle> getTitlesByFieldId(UUID id);

    TopicFieldTitle getTitleByFieldIdAndLanguage(UUID id, Language language);

    void delete(TopicField topicField);

    /**
     * An empty usedFields list returns every field of the account.
     */
    List<TopicField> getFieldsNotIncludedIn(List<UUID> usedFields, String accountName);

    TopicFieldListValue saveTopicFieldValue(TopicFieldListValue topicFieldValue);

    TopicFieldListValue getValueById(UUID id);

    TopicFieldListValue getValueByValueAndTopicFieldId(String value, UUID fieldId);

    /**
     * Returns the highest order among the field's list values, or 0 when the field has none.
     */
    int getLastValueOrderByField(TopicField topicField);

    void deleteTopicFieldValue(TopicFieldListValue topicFieldValue);

    List<TopicFieldListValue> getTopicFieldValuesAfterSelected(TopicFieldListValue topicFieldValue);

    /**
     * The range excludes the first value's order, and includes the second's only when the first
     * has the lower order.
     */
    List<TopicFieldListValue> getTopicFieldValuesBetweenSelected(TopicFieldListValue topicFieldValue, TopicFieldListValue afterTopicFieldValue);

    List<TopicFieldListValue> getTopicFieldValuesBeforeSelected(TopicFieldListValue topicFieldValue);

    TopicFieldStatusListValue getStatusValueById(UUID id);

    void deleteTopicFieldStatusValue(TopicFieldStatusListValue topicFieldStatusListValue);

    List<TopicFieldStatusListValue> getTopicFieldStatusValuesAfterSelected(TopicFieldStatusListValue topicFieldStatusListValue);

    TopicFieldStatusListValue saveTopicFieldStatusValue(TopicFieldStatusListValue topicFieldStatusListValue);

    List<TopicFieldStatusListValue> getTopicFieldStatusValuesBetweenSelected(TopicFieldStatusListValue topicFieldStatusListValue, TopicFieldStatusListValue afterTopicFieldStatusListValue);

    List<TopicFieldStatusListValue> getTopicFieldStatusValuesBeforeSelected(TopicFieldStatusListValue topicFieldStatusListValue);

    int getLastStatusOrderByField(TopicField topicField);

    TopicFieldStatusListValue getStatusValueByTopicFieldIdAndStatusId(TopicField topicField, TopicFieldStatus topicFieldStatus);

    /**
     * code is a language code; returns the field that owns a matching title, or null.
     */
    TopicField getByAccountAndTitleAndLanguage(Account createdAccount, String code, String title);

    List<TopicField> getTopicFieldsByTypeAndNameAndLanguageAndAccountName(String fieldTypeName, String titleName, String languageCode, String accountName);

    TopicField getByAccountAndTitleAndLanguageAndType(Account createdAccount, String code, String title, String fieldType);
}
