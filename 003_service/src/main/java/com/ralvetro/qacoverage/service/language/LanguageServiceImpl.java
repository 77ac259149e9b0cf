/*
 * Spring service that passes both calls straight to the language repository.
 */
package com.ralvetro.qacoverage.service.language;

import com.ralvetro.qacoverage.persistence.entity.Language;
import com.ralvetro.qacoverage.persistence.repository.LanguageRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LanguageServiceImpl implements LanguageService {

    @Autowired
    private LanguageRepository languageRepository;

    @Override
    public Language getByCode(String code) {
        // The match ignores case, so "EN" and "en" find the same language.
        return languageRepository.findByCodeIgnoreCase(code);
    }

    @Override
    public Language save(Language language) {
        // Returns the entity the repository hands back.
        return languageRepository.save(language);
    }

}
