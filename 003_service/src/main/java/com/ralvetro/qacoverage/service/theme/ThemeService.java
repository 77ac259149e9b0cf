/*
 * Declares how Theme records are looked up by name, identifier, id or default flag, listed, and
 * saved.
 */
package com.ralvetro.qacoverage.service.theme;

import com.ralvetro.qacoverage.persistence.user.entity.Theme;

import java.util.List;
import java.util.UUID;

public interface ThemeService {
	Theme getByName(String name);
	Theme save(Theme theme);
	Theme getDefaultTheme();
	Theme get(UUID idTheme);
	List<Theme> getAll();
	Theme getByIdentifiant(String loginTheme);
}
