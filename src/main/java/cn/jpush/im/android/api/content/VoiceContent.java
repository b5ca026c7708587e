/*
 * Content of a voice message: the checked local audio file plus its duration.
 */
package cn.jpush.im.android.api.content;

import java.io.File;
import java.io.FileNotFoundException;

import cn.jpush.im.android.api.enums.ContentType;

public class VoiceContent extends MediaContent {
    private int duration;

    public VoiceContent(File voice, int duration) throws FileNotFoundException {
        super(voice, ContentType.voice);
        // The duration is stored as given, with no range check.
        this.duration = duration;
    }

    /** The length in seconds. */
    public int getDuration() {
        return duration;
    }
}
