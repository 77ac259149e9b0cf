/*
 * Spring Data JPA repository for TestResultStatusTitle rows, which hold the title text of a status
 * in a given language, looked up by status, by status and language, or by title text.
 */
package com.ralvetro.qacoverage.persistence.test.result.repository;

import com.ralvetro.qacoverage.persistence.test.result.entity.TestResultStatusTitle;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TestResultStatusTitleRepository extends JpaRepository<TestResultStatusTitle, UUID> {
	
	TestResultStatusTitle findByTestResultStatusIdAndLanguageId(UUID testResultStatusId, UUID languageId);

	List<TestResultStatusTitle> findByTestResultStatusId(UUID testResultStatusId);

	/**
	 * Matches the exact title and language code, restricted to the given status ids; more than one
	 * match raises an IncorrectResultSizeDataAccessException.
	 */
	TestResultStatusTitle findByTitleAndLanguageCodeAndTestResultStatusIdIn(String title, String language,
			List<UUID> validStatusIds);
}
