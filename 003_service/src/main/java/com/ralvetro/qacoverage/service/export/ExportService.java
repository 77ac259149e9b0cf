/*
 * Declares the export operations that write topics to Excel or Word files at a given path and file
 * name, along with saving a TopicExportStatus and looking one up by id. The three grouped exports
 * share one input shape, a depth and a topic list, while exportTRToExcel works from a flat topic
 * list instead.
 */
package com.ralvetro.qacoverage.service.export;

import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicExportStatus;
import com.ralvetro.qacoverage.persistence.user.entity.User;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.docx4j.openpackaging.exceptions.Docx4JException;

public interface ExportService {

    /**
     * The grouped exports take a LinkedHashMap, which keeps insertion order, whose values pair a
     * list of strings with a list of topics.
     */
    void exportToExcel(LinkedHashMap<Object, Pair<List<String>, List<Topic>>> groupedTopics, User user,
                       Project project, String filePath, String fileName, TopicExportStatus exportStatus,
                       int depth, List<Topic> topicsToReturn);

    /**
     * includeHeader and leaveRowEmpty are boxed Booleans, so null is a possible argument, unlike
     * the primitive asDetailedView.
     */
    void exportToWordDocDetailedView(LinkedHashMap<Object, Pair<List<String>, List<Topic>>> groupedTopics, User user,
                                     Project project, boolean asDetailedView, String filePath, String fileName, Boolean includeHeader, TopicExportStatus exportStatus,
                                     int depth, Boolean leaveRowEmpty, List<Topic> topicsToReturn);

    void exportToWordDocListView(LinkedHashMap<Object, Pair<List<String>, List<Topic>>> groupedTopics, User user,
                                 Project project, boolean asDetailedView, String filePath, String fileName, Boolean includeHeader, TopicExportStatus exportStatus,
                                 int depth, Boolean leaveRowEmpty, List<Topic> topicsToReturn);

    void testExportDoc4j(String fileToImport, String filePath) throws Docx4JException;


    TopicExportStatus saveExportTopicStatus(TopicExportStatus exportStatus);

    TopicExportStatus getStatusById(UUID id);

    /**
     * Takes the column names to include and a batch size, and is declared to throw any Exception.
     */
    void exportTRToExcel(List<Topic> topics, User user, Project project, List<String> selectedColumns, String filePath, String fileName, TopicExportStatus testRunExportStatus, int testRunBatchSize) throws Exception;
}
