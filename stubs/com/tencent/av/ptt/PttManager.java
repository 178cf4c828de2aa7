// Stand-in for the voice engine's push-to-talk manager (com.tencent.av.ptt.PttManager), not the
// real engine. Nothing plays voice files here, so stopPlayFile has no playback to stop; it logs
// the call. (PTTInterruptionHandler's native methods belong to the engine's native library,
// which is not here: under Robolectric, instrumenting this package makes them no-ops.)
package com.tencent.av.ptt;

import com.tencent.av.utils.QLog;

public class PttManager {
    private static final String TAG = "PttManager";
    private static PttManager m_Inst;

    private PttManager() {}

    public static synchronized PttManager getInstance() {
        if (m_Inst == null) m_Inst = new PttManager();
        return m_Inst;
    }

    public void stopPlayFile() {
        QLog.i(TAG, "stopPlayFile: no file playing");
    }
}
