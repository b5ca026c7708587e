/*
 * Public-field holders whose field names are the JSON keys read through JsonUtils; the underscore
 * in new_owner follows the JSON key.
 */
package cn.zensaro.biz.httptask.task;

import cn.zensaro.biz.group.UserEntity;

/**
 * JSON shapes read by the IM layer.
 */
public final class JsonModels {

    /**
     * A Number rather than a long, so the value is null when the key is absent.
     */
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

    /** The IM server's answer to a POST: code 0 or an error code and its message. */
    public static final class Result {
        public int code;
        public String message;
    }

    /** An uploaded file: its media id and CRC-32. */
    public static final class MediaEntity {
        /**
         * Read by UpdateAvatarTask and sent back to the server as the avatar reference.
         */
        public String mediaId;
        public long crc32;
    }
}
