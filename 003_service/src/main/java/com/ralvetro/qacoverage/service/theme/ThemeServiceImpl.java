/*
 * A Spring service that passes each theme lookup and save straight to ThemeRepository and returns
 * whatever the repository gives back.
 */
package com.ralvetro.qacoverage.service.theme;

import com.ralvetro.qacoverage.persistence.user.entity.Theme;
import com.ralvetro.qacoverage.persistence.user.repository.ThemeRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThemeServiceImpl implements ThemeService {
	
	@Autowired
	private ThemeRepository	themeRepository;

	@Override
	public Theme getByName(String name) {
		return this.themeRepository.findByName(name);
	}
	
	@Override
	public Theme save(Theme theme) {
		// Use the returned instance, since a Spring Data save may return a different object from
		// the one passed in.
		return this.themeRepository.save(theme);
	}

	@Override
	public Theme getDefaultTheme() {
		// Queries for the theme whose isDefault flag is true; the repository method returns a
		// single Theme.
		return this.themeRepository.findByIsDefault(true);
	}

	@Override
	public Theme get(UUID idTheme) {
		// findById gives an Optional, which is unwrapped to null when no theme has that id, so
		// callers must check for null.
		return this.themeRepository.findById(idTheme).orElse(null);
	}

	@Override
	public List<Theme> getAll() {
		return this.themeRepository.findAll();
	}

	@Override
	public Theme getByIdentifiant(String loginTheme) {
		return this.themeRepository.findByIdentifiant(loginTheme);
	}

}
