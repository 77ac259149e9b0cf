/*
 * Looks up a language by its code and saves languages.
 */
package com.ralvetro.qacoverage.service.language;

import com.ralvetro.qacoverage.persistence.entity.Language;

public interface LanguageService {

    Language getByCode(String code);

    Language save(Language language);

}
