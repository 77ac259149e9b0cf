/*
 * Declares reading and saving mail templates keyed by a template type name and a language code.
 */
package com.ralvetro.qacoverage.service.system.settings;

import com.ralvetro.qacoverage.persistence.entity.MailTemplate;

public interface MailTemplateService {
    String getTemplateContentByTypeAndLanguage(String templateName, String langCode);

    void save(MailTemplate mailTemplate);

    MailTemplate getTemplateByTypeAndLanguage(String templateName, String langCode);
}
