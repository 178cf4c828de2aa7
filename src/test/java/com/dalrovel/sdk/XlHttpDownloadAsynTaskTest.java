/*
 * Serves a 3000-byte body with a Content-Disposition file name from a JDK HttpServer on a free
 * local port. It then downloads the body with XlHttpDownloadAsynTask and compares both the bytes
 * and the parsed name.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.*;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlHttpDownloadAsynTaskTest {
  @Test
  public void downloadGivesFileBytesAndName() throws Exception {
    byte[] data = new byte[3000];
    // i * 7 wraps when cast to byte; for example i = 40 gives 280, stored as 24. Because 7 and 256
    // share no factor, every byte value appears, so a truncated or shifted copy cannot match.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/files/42", ex -> {
      ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"level1.bin\"");
      ex.sendResponseHeaders(200, data.length);
      ex.getResponseBody().write(data);
      ex.close();
    });
    http.start();
    try {
      Activity ac = Robolectric.buildActivity(Activity.class).setup().get();
      // A one-slot array lets the listener lambda store the result, and Waits.until polls that
      // slot while running posted main-thread work.
      byte[][] result = new byte[1][];
      XlHttpDownloadAsynTask task = new XlHttpDownloadAsynTask(ac);
      task.setOnTaskListener(bytes -> result[0] = bytes);
      task.execute("http://127.0.0.1:" + http.getAddress().getPort() + "/files/42");
      Waits.until(() -> result[0] != null);
      assertArrayEquals(data, result[0]);
      assertEquals("level1.bin", task.getDLFileName());
    } finally {
      // Stopping the server in finally frees the port even when an assertion fails.
      http.stop(0);
    }
  }
}
