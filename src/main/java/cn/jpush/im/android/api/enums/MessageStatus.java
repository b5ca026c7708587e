/*
 * Lifecycle of a message; sendMessage moves it from send_going to send_fail on a failed upload.
 */
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    created, send_going, send_success, send_fail, receive_success
}
