/*
 * Counts nested audio interruptions so that only the first pause and the last matching resume
 * reach the native PTT layer. getInstance creates the single instance lazily under the class lock,
 * and both pause and resume update the count while holding the instance's lock. Every pause also
 * stops any file playback through PttManager.
 */
package com.tencent.av.ptt;

import com.tencent.av.utils.QLog;

public class PTTInterruptionHandler
{
  private static final String TAG = "PTTInterruptionHandler";
  private static PTTInterruptionHandler mself;
  private int pauseCount = 0;
  
  public static synchronized PTTInterruptionHandler getInstance()
  {
    if (mself == null) {
      mself = new PTTInterruptionHandler();
    }
    return mself;
  }
  
  private PTTInterruptionHandler() {}
  
  private native void nativePTTInterruptPause();
  
  private native void nativePTTInterruptResume();
  
  public void PTTinterruptPause()
  {
    synchronized (this)
    {
      QLog.i(TAG, "PTTinterruptionHandler  enter PauseAudio " + this.pauseCount);
      if (this.pauseCount < 0) {
        this.pauseCount = 0;
      }
      // only the first pause request reaches the native layer
      if (this.pauseCount == 0)
      {
        nativePTTInterruptPause();
        QLog.i(TAG, "PTTinterruptionHandler  PauseAudio");
      }
      this.pauseCount += 1;
    }
    // Runs on every pause, not only the first, and outside the lock.
    PttManager.getInstance().stopPlayFile();
  }
  
  public void PTTinterruptResume()
  {
    synchronized (this)
    {
      // Example: pause, pause, resume leaves the count at 1 with no native resume; a second resume
      // brings it to 0 and calls native resume.
      this.pauseCount -= 1;
      // A resume with no pause outstanding clamps back to 0 and so still reaches the native layer.
      if (this.pauseCount < 0) {
        this.pauseCount = 0;
      }
      QLog.e(TAG, "PTTinterruptionHandler  enter ResumeAudio " + this.pauseCount);
      // resume only once every pause has been released
      if (this.pauseCount == 0)
      {
        nativePTTInterruptResume();
        QLog.e(TAG, "PTTinterruptionHandler  ResumeAudio ");
      }
    }
  }
}
