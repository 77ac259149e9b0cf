/*
 * Stores and looks up system parameters through one repository. A lookup takes the parameter name
 * together with the account name, so reads of one name are scoped to a single account.
 */
package com.ralvetro.qacoverage.service.system.settings;

import com.ralvetro.qacoverage.persistence.entity.SystemParameter;
import com.ralvetro.qacoverage.persistence.repository.SystemParameterRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemParameterServiceImpl implements SystemParameterService {

    @Autowired
    private SystemParameterRepository systemParameterRepository;

    @Override
    public SystemParameter save(SystemParameter systemParameter) {
        return systemParameterRepository.save(systemParameter);
    }

    @Override
    public SystemParameter getByNameAndAccountName(String paramName, String accountName) {
        return systemParameterRepository.findByNameAndAccountName(paramName, accountName);
    }
}
