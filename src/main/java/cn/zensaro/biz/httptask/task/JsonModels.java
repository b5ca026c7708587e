package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.group.UserEntity;

/**
 * JSON shapes read by the IM layer.
 */
public final class JsonModels {

    public static final class NewOwnerDescription {
        public Number new_owner;
    }

    public static final class UpdateEntity {
    }

    public static final class NicknameDescription {
        public String nickname;
    }

    public static final class BlacklistEntity {
        public long ctime;
        public UserEntity userInfo;
    }
}
