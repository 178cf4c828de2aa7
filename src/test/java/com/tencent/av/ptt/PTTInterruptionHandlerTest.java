/*
 * Checks that PTTInterruptionHandler's singleton counts nested pauses: audio pauses at the first
 * pause and resumes only once resumes bring the count back, judged by counting exact log messages.
 */
package com.tencent.av.ptt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PTTInterruptionHandlerTest {

    static long count(String tag, String msg) {
        // Only exact matches count, so the double spaces and the trailing space in the ResumeAudio
        // text matter.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    @Test
    public void nestedPausesResumeOnce() {
        PTTInterruptionHandler ptt = PTTInterruptionHandler.getInstance();
        ptt.PTTinterruptResume(); // brings a count left by an earlier test to 0
        ShadowLog.clear();
        ptt.PTTinterruptPause();
        ptt.PTTinterruptPause();
        // One resume after two pauses leaves the count above zero, so no ResumeAudio may be logged
        // yet.
        ptt.PTTinterruptResume();
        assertEquals(1, count("PTTInterruptionHandler", "PTTinterruptionHandler  PauseAudio"));
        assertEquals(0, count("PTTInterruptionHandler", "PTTinterruptionHandler  ResumeAudio "));
        ptt.PTTinterruptResume();
        assertEquals(1, count("PTTInterruptionHandler", "PTTinterruptionHandler  ResumeAudio "));
        assertEquals(2, count("PttManager", "stopPlayFile: no file playing")); // each pause stops playback
    }

    @Test
    public void unmatchedResumeStillResumes() {
        PTTInterruptionHandler ptt = PTTInterruptionHandler.getInstance();
        // Clears any count left by another test; after that, a lone resume with no pause still
        // logs ResumeAudio once.
        ptt.PTTinterruptResume();
        ShadowLog.clear();
        ptt.PTTinterruptResume();
        assertEquals(1, count("PTTInterruptionHandler", "PTTinterruptionHandler  ResumeAudio "));
    }
}
