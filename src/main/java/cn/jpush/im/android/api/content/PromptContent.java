/*
 * Content of a system prompt message, such as a retract notice: a text plus its PromptType.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class PromptContent extends MessageContent {
    private String promptText;
    private PromptType promptType;

    /**
     * The content type is fixed to prompt here rather than taken from the caller.
     */
    public PromptContent(String promptText, PromptType promptType) {
        this.promptText = promptText;
        this.promptType = promptType;
        this.contentType = ContentType.prompt;
    }

    public String getPromptText() {
        return promptText;
    }

    public enum PromptType {
        message_retract
    }
}
