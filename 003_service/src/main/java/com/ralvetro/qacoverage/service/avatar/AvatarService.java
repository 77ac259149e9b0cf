/*
 * Service contract for looking up and saving Avatar records by key, by type and by key fragment,
 * and for picking one random status-field avatar.
 */
package com.ralvetro.qacoverage.service.avatar;

import com.ralvetro.qacoverage.persistence.entity.Avatar;
import com.ralvetro.qacoverage.persistence.enums.AvatarTypes;

import java.util.List;

public interface AvatarService {

    Avatar getByKey(String avatarKey);

    Avatar save(Avatar avatar);

    Avatar getByKeyAndType(String avatarKey, AvatarTypes type);

    List<Avatar> getByType(AvatarTypes type);

    List<Avatar> getByTypeAndKeyContains(AvatarTypes type, String key);

    Avatar getRandomStatusAvatar();
}
