/*
 * Kinds of message content, each set by the constructor of the matching content class.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, image, voice, file, prompt, eventNotification
}
