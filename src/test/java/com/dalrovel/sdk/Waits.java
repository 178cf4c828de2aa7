package com.dalrovel.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets worker threads finish and runs what they post to the paused main looper. */
final class Waits {
  static void until(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    shadowOf(Looper.getMainLooper()).idle();
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
