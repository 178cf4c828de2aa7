/*
 * Checks that CustomVideoView, measured inside an exact square, shrinks one side so the video
 * keeps its own width-to-height ratio. A helper registers a width and a height string as metadata
 * for a file URI, points a new view at that URI and measures it at exactly 1000 by 1000 pixels.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {
  Activity ac = Robolectric.buildActivity(Activity.class).setup().get();

  CustomVideoView measured(String name, String width, String height) {
    Uri uri = Uri.parse("file:///sdcard/" + name);
    // Both entries are registered for the same URI, and before the view is created, so the sizes
    // are already in place when the view is given that URI.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ac, uri), 18, width);
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ac, uri), 19, height);
    CustomVideoView view = new CustomVideoView(ac);
    view.setVideoURI(uri);
    int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
    view.measure(spec, spec);
    return view;
  }

  @Test
  public void videoKeepsItsAspectInsideTheView() {
    CustomVideoView wide = measured("wide.mp4", "1920", "1080");
    assertEquals(1000, wide.getMeasuredWidth());
    // A 1920 by 1080 video in a 1000-wide box gives 1000 * 1080 / 1920 = 562.5, and the expected
    // 562 shows that the fraction is dropped rather than rounded.
    assertEquals(562, wide.getMeasuredHeight());
    CustomVideoView tall = measured("tall.mp4", "1080", "1920");
    assertEquals(562, tall.getMeasuredWidth());
    assertEquals(1000, tall.getMeasuredHeight());
  }
}
