/*
 * Implements the topic folder service on top of the folder repository, always filtering by project
 * id and topic category id, and treating a null parent id as the root level. The sibling queries
 * compare the integer order of folders under one parent and return results in ascending order. The
 * two-argument delete walks the folder's topics and removes linked test-run entries, test scripts
 * and sprint links through the injected services before the folder row is removed. The sprint
 * cleanup renumbers the remaining sprint topics so their order has no gap.
 */
package com.ralvetro.qacoverage.service.topic.folder;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.sprint.entity.SprintTopic;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicCategory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicFolderRepository;
import com.ralvetro.qacoverage.persistence.topic.test.script.entity.TopicTestScript;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.service.sprint.SprintService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.test.script.TopicTestScriptService;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TopicFolderServiceImpl implements TopicFolderService {
	
	@Autowired
	private TopicFolderRepository topicFolderRepository;
	@Autowired
	private TestRunTestCaseService testRunTestCaseService;
	@Autowired
	private TopicTestScriptService topicTestScriptService;
	@Autowired
	private SprintService sprintService;

	@Override
	public List<TopicFolder> getAllByProjectAndTopicCategory(Project project, TopicCategory topicCategory) {
		return topicFolderRepository.findAllByProjectIdAndTopicCategoryId(project.getId(), topicCategory.getId());
	}

	@Override
	public List<TopicFolder> getAllRootFoldersByProjectAndTopicCategory(Project project, TopicCategory topicCategory) {
		// A null parent id restricts the result to top-level folders.
		return topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdOrderByOrderAsc(project.getId(), topicCategory.getId(), null);
	}

	@Override
	public TopicFolder get(UUID folderId) {
		 // Returns null instead of throwing when no folder has this id.
		 return topicFolderRepository.findById(folderId).orElse(null);
	}

	@Override
	public TopicFolder save(TopicFolder newRootTopicFolder) {
		return topicFolderRepository.save(newRootTopicFolder);
	}

	@Override
	public int getLastFolderOrderByParentTopicFolder(TopicCategory topicCategory, Project project, TopicFolder parentTopicFolder) {
		// A null parent means the root level, so the top-level siblings are searched.
		UUID parentFolderId = parentTopicFolder != null ? parentTopicFolder.getId() : null;
		// The repository call runs twice, once for the null check and once to read the order. With
		// sibling orders 1, 2 and 5 the result is 5, and with no siblings it is 0.
		return topicFolderRepository.findTopByProjectIdAndTopicCategoryIdAndParentTopicFolderIdOrderByOrderDesc(project.getId(), topicCategory.getId(), parentFolderId) != null ? 
				topicFolderRepository.findTopByProjectIdAndTopicCategoryIdAndParentTopicFolderIdOrderByOrderDesc(project.getId(), topicCategory.getId(), parentFolderId).getOrder()
				: 0;
	}

	@Override
	public List<TopicFolder> getTopicFoldersUnderParentAfterSelected(TopicCategory topicCategory, Project project,
			TopicFolder parentTopicFolder, TopicFolder topicFolder) {
		// The branches differ only in the parent id passed; topicFolder must be non-null. Siblings
		// with an order strictly greater than the folder's are returned, so for orders 1..4 and a
		// folder at 2 the result is 3 and 4.
		return parentTopicFolder != null ? 
		topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderGreaterThanOrderByOrderAsc(project.getId(), topicCategory.getId(),
				parentTopicFolder.getId(),topicFolder.getOrder()) :
				topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderGreaterThanOrderByOrderAsc(project.getId(), topicCategory.getId(),
						null,topicFolder.getOrder());
	}

	@Override
	public void delete(TopicFolder topicFolder, String topicCategory) {
		// The topics to clean up come from getAllTopics, called with the folder and its own topic
		// list.
		List<Topic> topics = topicFolder.getAllTopics(topicFolder, topicFolder.getTopics());
		for (Topic topicItem : topics) {
			// The category match ignores case, and topicCategory must be non-null whenever the
			// folder has topics. Test-run links and the test script are removed only for test-case
			// folders.
			if (topicCategory.equalsIgnoreCase("TEST_CASE")) {
				// Delete Test Run linked with Topic Test Case
				for (TestRunTestCase trtc : testRunTestCaseService.getTestRunTestCasesByTestCase(topicItem)) {
					testRunTestCaseService.delete(trtc);
				}
				//delete test scripts atached to toic test case
				TopicTestScript topicTestScript = this.topicTestScriptService.getTestScriptByTopic(topicItem);
				if(topicTestScript != null) {
					this.topicTestScriptService.delete(topicTestScript);
				}
			}//end if test case delete sprint history
			// Sprint cleanup runs for topics of every category.
			SprintTopic sprintTopic = this.sprintService.getTopicSprintByTopic(topicItem);
			if(sprintTopic != null) {
				topicItem.removeTopicFieldSprint(sprintTopic);
				// Renumbering happens while the sprint topic still exists, before its history and
				// the link itself are deleted.
				this.reorderTopicsAfterDelete(sprintTopic);
				this.sprintService.deleteSprintHistorizationByTopic(topicItem);
				this.sprintService.deleteSprintTopic(sprintTopic);
			}
		}// end loop topic to delete
		// The folder is deleted only after every topic has been processed, so a failure in the
		// loop leaves the folder in place.
		topicFolderRepository.delete(topicFolder);
	}
	
	/**
	 * Closes the gap left by a removed sprint topic by lowering each returned topic's order by
	 * one. With sprint orders 1..5 and the topic at 3 removed, the topics at 4 and 5 become 3 and
	 * 4.
	 */
	private void reorderTopicsAfterDelete(SprintTopic sprintTopic) {
		List<SprintTopic> nextTopics = this.sprintService.getTopicsAfterSelected(sprintTopic);
		for (SprintTopic sprintTp : nextTopics) {
			int oldOrder = sprintTp.getOrder();
			sprintTp.setOrder(oldOrder - 1);
			this.sprintService.saveSprintTopic(sprintTp);
		}
	}

	@Override
	public List<TopicFolder> getTopicFoldersBeforeSelected(TopicCategory topicCategory, Project project,
			TopicFolder selectedParentFodlerTF, TopicFolder selectedTopicFolderTF) {
		// The parent is taken from the selected folder itself, not from the parent argument.
		// Siblings with an order strictly less than the selected one are returned.
		UUID parentFolderId = selectedTopicFolderTF.getParentTopicFolder() != null ? selectedTopicFolderTF.getParentTopicFolder().getId() : null;
		return topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderLessThanOrderByOrderAsc(project.getId(), topicCategory.getId(), parentFolderId, selectedTopicFolderTF.getOrder());

	}

	@Override
	public List<TopicFolder> getTopicFoldersBetweenSelected(TopicCategory topicCategory, Project project,
			TopicFolder selectedTopicFolderTF, TopicFolder afterTopicFolderTF) {
		UUID parentFolderId = selectedTopicFolderTF.getParentTopicFolder() != null ? selectedTopicFolderTF.getParentTopicFolder().getId() : null;
		// Moving down, with the selected folder at 2 and the target at 5, gives orders 3, 4 and 5,
		// target included. Moving up, with the selected folder at 5 and the target at 2, uses the
		// other query and gives only 3 and 4. Equal orders also take that path and return an empty
		// list.
		if(selectedTopicFolderTF.getOrder() < afterTopicFolderTF.getOrder()) {
			return topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderGreaterThanAndOrderLessThanEqualOrderByOrderAsc(project.getId(), topicCategory.getId(), parentFolderId, selectedTopicFolderTF.getOrder(), afterTopicFolderTF.getOrder());
		}
		return topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdAndOrderGreaterThanAndOrderLessThanOrderByOrderAsc(project.getId(), topicCategory.getId(), parentFolderId, afterTopicFolderTF.getOrder(), selectedTopicFolderTF.getOrder());
	}

	@Override
	public List<TopicFolder> getTopicFoldersByParentFolderAndTopicCategoryAndProject(TopicFolder parentTopicFolder,
			TopicCategory topicCategory, Project project) {
		// Both branches run the same query; a null parent selects the root level.
		return parentTopicFolder != null ? 
				topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdOrderByOrderAsc(project.getId(), topicCategory.getId(), parentTopicFolder.getId())
				:
				topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndParentTopicFolderIdOrderByOrderAsc(project.getId(), topicCategory.getId(), null);
	}

	@Override
	public List<TopicFolder> getAllRootFoldersByProjectAndTopicCategoryAndKeyword(Project project,TopicCategory topicCategory, String search) {
		// There is no parent filter: any folder in the project and category whose title contains
		// search matches, at any depth.
		return topicFolderRepository.findAllByProjectIdAndTopicCategoryIdAndTitleContainingOrderByOrderAsc(project.getId(),topicCategory.getId(), search);
	}

	@Override
	public List<TopicFolder> getAllInAccount(Account account) {
		// Matches folders through the project's account name rather than an id.
		return this.topicFolderRepository.findAllByProjectAccountName(account.getName());
	}

	@Override
	public void delete(TopicFolder topicFolder) {
		this.topicFolderRepository.delete(topicFolder);
		
	}


	
}
