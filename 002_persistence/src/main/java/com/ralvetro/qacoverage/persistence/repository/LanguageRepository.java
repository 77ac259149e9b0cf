/*
 * Finds a language by its code regardless of letter case, so en and EN return the same row.
 */
package com.ralvetro.qacoverage.persistence.repository;

import com.ralvetro.qacoverage.persistence.entity.Language;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository layer for {@link com.ralvetro.qacoverage.persistence.entity.Language}
 */
public interface LanguageRepository extends JpaRepository<Language, UUID> {


	Language findByCodeIgnoreCase(String code);
}
