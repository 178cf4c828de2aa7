/*
 * Covers two paths in XlPhoto through the shadow content resolver. The first saves image bytes to
 * the shared album behind a runtime permission; the second picks an album picture and copies it
 * into app storage. Every outcome reaches the listener as "event=first argument", so tests compare
 * plain strings. setUp clears the static singleton so that each test registers its own listener on
 * a fresh instance.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class XlPhotoTest {
  /**
   * Only these exact bytes matter, because every test compares a copy against them.
   */
  final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
  Activity ac;
  XlPhoto photo;
  final List<String> events = new ArrayList<>();

  @Before
  public void setUp() {
    ac = Robolectric.buildActivity(Activity.class).setup().get();
    XlPhoto.m_Inst = null;
    photo = XlPhoto.getInstance(ac);
    photo.setOnEventListener((id, args) -> events.add(id + "=" + args[0]));
  }

  @Test
  public void savePictureWithPermissionWritesItToTheAlbum() {
    shadowOf(ac.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowContentResolver resolver = shadowOf(ac.getContentResolver());
    ByteArrayOutputStream album = new ByteArrayOutputStream();
    // The output stream is tied to id 1 under the images collection, where the first inserted row
    // lands, so the bytes XlPhoto writes end up in album.
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);

    photo.SavePictureToAlbum(png);

    // With both permissions already granted, the save finishes inside the call and reports state 1
    // without asking for anything.
    assertEquals(List.of("XLSDK_PHOTO_SAVE_STATE=1"), events);
    assertArrayEquals(png, album.toByteArray());
  }

  @Test
  public void savePictureDeniedReportsFailure() {
    // No permission is granted here, so the call only requests one under code 1003 and reports
    // nothing yet.
    photo.SavePictureToAlbum(png);
    assertTrue(events.isEmpty());
    ShadowActivity.PermissionsRequest request = shadowOf(ac).getLastRequestedPermission();
    assertEquals(1003, request.requestCode);

    // Only feeding a denial back through onRequestPermissionsResult produces the failure event.
    photo.onRequestPermissionsResult(1003, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

    assertEquals(List.of("XLSDK_PHOTO_SAVE_STATE=0"), events);
  }

  @Test
  public void pickedPictureIsCopiedIntoAppStorage() throws Exception {
    ResolveInfo gallery = new ResolveInfo();
    gallery.activityInfo = new ActivityInfo();
    gallery.activityInfo.packageName = "com.example.gallery";
    gallery.activityInfo.name = "PickActivity";
    shadowOf(ac.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("*/*"), gallery);

    photo.GetAlbumPicturePath();
    assertEquals(6017, shadowOf(ac).getNextStartedActivityForResult().requestCode);

    Uri picked = Uri.parse("content://com.example.gallery/media/holiday.png");
    // The shadow MimeTypeMap starts without this mapping, so png is added before the copy, which
    // is expected to be named photo_cache.png.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    shadowOf(ac.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
    photo.onActivityResult(6017, Activity.RESULT_OK, new Intent().setData(picked));

    assertEquals(1, events.size());
    // The event's argument is the path of the copy, and reading that file back proves its bytes
    // match the picked stream.
    String path = events.get(0).substring("XLSDK_PHOTO_GET_PATH=".length());
    assertTrue(path, path.endsWith("photo_cache.png"));
    assertArrayEquals(png, Files.readAllBytes(Paths.get(path)));
  }
}
