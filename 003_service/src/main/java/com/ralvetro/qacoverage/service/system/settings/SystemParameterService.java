/*
 * Declares saving system parameters and finding one by its name within an account.
 */
package com.ralvetro.qacoverage.service.system.settings;

import com.ralvetro.qacoverage.persistence.entity.SystemParameter;

public interface SystemParameterService {
    SystemParameter save(SystemParameter systemParameter);

    SystemParameter getByNameAndAccountName(String paramName, String accountName);

}
