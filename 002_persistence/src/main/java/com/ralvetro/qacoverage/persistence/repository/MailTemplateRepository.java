/*
 * Finds the mail template for a given type and language code, or null when none exists.
 */
package com.ralvetro.qacoverage.persistence.repository;

import com.ralvetro.qacoverage.persistence.entity.MailTemplate;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository layer for {@link com.ralvetro.qacoverage.persistence.entity.MailTemplate}
 */
public interface MailTemplateRepository extends JpaRepository<MailTemplate, UUID> {


	MailTemplate findByTypeAndLanguageCode(String type, String languageCode);
}
