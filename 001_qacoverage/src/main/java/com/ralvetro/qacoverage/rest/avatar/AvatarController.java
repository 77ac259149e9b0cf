/*
 * Serves GET /avatar/{type}, listing the avatars of one type with a URL for each. An unknown type
 * gets a 400 carrying INVALID_TYPE. Otherwise a base URL is built from two system parameters of
 * the default account, and each avatar from AvatarService becomes an AvatarData holding its key
 * and that base followed by its file name.
 */
package com.ralvetro.qacoverage.rest.avatar;

import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarControllerResponseMessages;
import com.ralvetro.qacoverage.rest.avatar.dto.AvatarData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.service.avatar.AvatarService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/avatar")
@CrossOrigin("*")
@Api(value = "/avatar", consumes = "application/json, application/xml")
public class AvatarController {
    @Autowired
    private AvatarService avatarService;
    @Autowired
    private SystemParameterService systemParameterService;
    /**
     * This account name comes from the account.default property, and its ftp_host_url and
     * ftp_folder_path parameters are used for every request.
     */
    @Value("${account.default}")
    private String defaultAccountName;

    @ApiOperation(value = "Get All Avatars")
    @GetMapping(value = "/{type}", produces = {"application/json"})
    public ResponseEntity getAllAvatarsByType(@PathVariable String type) {
        // Upper-casing makes the check case-insensitive, so abc is matched against ABC. It must
        // run before valueOf below, which throws on an unknown name.
        if (!EnumUtils.isValidEnum(AvatarTypes.class, type.toUpperCase())) {
            return new ResponseEntity(new MessageResponseData(AvatarControllerResponseMessages.INVALID_TYPE.name()),
                    HttpStatus.BAD_REQUEST);
        }
        List<AvatarData> avatarsData = new ArrayList<>();
        String host = systemParameterService.getByNameAndAccountName("ftp_host_url", defaultAccountName).getValue();

        // For example, host h, folder f and type x give h/f/universal-avatars/X/, and each file
        // name is appended to that.
        String workingDir = host + "/" + systemParameterService.getByNameAndAccountName("ftp_folder_path", defaultAccountName).getValue() + "/universal-avatars/" + type.toUpperCase() + "/";

        avatarService.getByType(AvatarTypes.valueOf(type.toUpperCase())).stream().forEach(
                item -> {
                    avatarsData.add(new AvatarData(item.getKey(), workingDir + item.getFileName()));
                }
        );

        // A type with no avatars still gets 200 with an empty list.
        return new ResponseEntity(avatarsData, HttpStatus.OK);
    }
}
