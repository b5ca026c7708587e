/*
 * Base of all message bodies. It holds the content type and optional string extras, and serializes
 * itself through JsonUtils.
 */
package cn.jpush.im.android.api.content;

import java.util.Map;

import cn.jpush.im.android.api.enums.ContentType;
import cn.zensaro.common.json.JsonUtils;

/**
 * The body of a message. Its JSON (toJson) is what the IM server carries; "contentType" names the class.
 */
public abstract class MessageContent {
    protected ContentType contentType;
    private Map<String, String> stringExtras;

    public ContentType getContentType() {
        return contentType;
    }

    /** A string extra the sender attached, or null. */
    public String getStringExtra(String key) {
        // A content that never received extras has a null map, and every key then reads as null.
        return stringExtras == null ? null : stringExtras.get(key);
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
