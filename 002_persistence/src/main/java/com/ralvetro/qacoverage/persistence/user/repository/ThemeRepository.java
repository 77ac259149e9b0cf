/*
 * Spring Data repository for themes found by name, identifiant or default flag.
 * findByIsDefault(false) fails when several themes are non-default.
 */
package com.ralvetro.qacoverage.persistence.user.repository;

import com.ralvetro.qacoverage.persistence.user.entity.Theme;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ThemeRepository  extends JpaRepository<Theme, UUID> {

	Theme findByName(String name);

	Theme findByIsDefault(boolean b);

	Theme findByIdentifiant(String identifiant);
	
}
