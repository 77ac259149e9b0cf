/*
 * Implements mail template access over one repository, and both read methods go through the same
 * lookup by type and language code.
 */
package com.ralvetro.qacoverage.service.system.settings;

import com.ralvetro.qacoverage.persistence.entity.MailTemplate;
import com.ralvetro.qacoverage.persistence.repository.MailTemplateRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailTemplateServiceImpl implements MailTemplateService {

    @Autowired
    private MailTemplateRepository mailTemplateRepository;

    @Override
    public String getTemplateContentByTypeAndLanguage(String templateName, String langCode) {
        // Returns only the body text of the template that getTemplateByTypeAndLanguage returns
        // whole for the same pair.
        return mailTemplateRepository.findByTypeAndLanguageCode(templateName, langCode).getContent();
    }

    @Override
    public void save(MailTemplate mailTemplate) {
        mailTemplateRepository.save(mailTemplate);
    }

    @Override
    public MailTemplate getTemplateByTypeAndLanguage(String templateName, String langCode) {
        return mailTemplateRepository.findByTypeAndLanguageCode(templateName, langCode);
    }
}
