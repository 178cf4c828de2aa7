/*
 * Saves PNG byte arrays to the shared photo album and lets the user pick a file from the album,
 * reporting each outcome as a string event to one listener. A caller gets the single instance
 * through getInstance. SavePictureToAlbum stores the bytes in a field and requests a storage
 * permission through XlPermissionCheck under request code 1003; the permission callback set in the
 * constructor then saves those bytes with SaveToAlbum or reports "0". GetAlbumPicturePath starts a
 * picker under code 6017. The host Activity must forward onRequestPermissionsResult and
 * onActivityResult here so that results reach this class; a picked image is then copied into the
 * app's pictures directory and its path is reported.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class XlPhoto {

    final private static String TAG = "XlPhoto";
    final private static String XL_PHOTO_SAVE_STATE = "XLSDK_PHOTO_SAVE_STATE"; // when picture save completed, 1 or saved path: success, 0: fail

    /**
     * Payload is the copied file path for images, the Uri path for videos, or an empty string when
     * the Uri is null, the type is unknown or unsupported, or the copy fails.
     */
    final private static String XL_PHOTO_GET_PATH = "XLSDK_PHOTO_GET_PATH"; // when get path complete

    /**
     * Its listener is set once in the constructor and only fires if permission results are
     * forwarded through onRequestPermissionsResult.
     */
    XlPermissionCheck m_kPermission;

     XlPhoto(Activity context) {
        m_MainAC = context;

        m_kPermission = new XlPermissionCheck(context);
        m_kPermission.setOnEventListener(new  XlPermissionCheck.OnEventListener() {
            @Override
            public void onEventCall(int requestCode, String... strings) {
                // Only request code 1003 is handled, which is the code SavePictureToAlbum uses.
                if (requestCode == 1003){
                    // result arrives as "permission:granted", granted being "1" on success
                    String strPermissionName = strings[0].split(":")[0];
                    switch (strPermissionName) {

                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_MEDIA_IMAGES:
                            // Index 1 is the granted flag. A grant saves whatever m_aImgData holds
                            // at that moment, so a second SavePictureToAlbum call before the
                            // result arrives changes which image is saved.
                            if (strings[0].split(":")[1].contentEquals("1")) {
                                // 获得外部存储权限
                                SaveToAlbum(m_aImgData);
                            } else {
                                Log.i(TAG, "storage permission denied!");
                                notifyOnEventListener(XL_PHOTO_SAVE_STATE, "0");
                            }
                            break;
                        // Any other permission name produces no save event at all.
                        default:
                            Log.i(TAG, "storage permission ignore.");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Created on the first getInstance call and then reused.
     */
    static XlPhoto m_Inst;


    OnEventListener m_OnEventListener = null;
    public interface OnEventListener {
        void onEventCall(String id, String ... args);
    }

    public void setOnEventListener(OnEventListener listener) {
        m_OnEventListener = listener;
    }
    /**
     * Events are dropped when no listener has been set.
     */
    void notifyOnEventListener(String id, String ... args) {
        if(m_OnEventListener != null) {
            m_OnEventListener.onEventCall(id, args);
        }
    }

    /**
     * Set only by the constructor; because getInstance constructs once, passing a different
     * Activity later does not replace it.
     */
    static Activity m_MainAC;

    public static XlPhoto getInstance(Activity context) {
        if(m_Inst == null) {
            m_Inst = new XlPhoto(context);
        }
        return m_Inst;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        m_kPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Bytes waiting for the permission result; they stay referenced after the save.
     */
    byte[] m_aImgData;


    public void SavePictureToAlbum(byte[] aImgData) {
        m_aImgData = aImgData;
        // Both the device and the app's target SDK must be 33 (TIRAMISU) or higher to ask for
        // READ_MEDIA_IMAGES. For example, an app targeting 32 on an Android 13 device still asks
        // for WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && m_MainAC.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            m_kPermission.RequestPermission(Manifest.permission.READ_MEDIA_IMAGES, 1003);
        } else {
            m_kPermission.RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1003);
        }

    }

    void SaveToAlbum(byte[] aImgData)
    {
        // The name is IMG_<current millis>.png, so two saves in the same millisecond produce the
        // same name.
        String imgName = "IMG_" + System.currentTimeMillis() + ".png";
        Log.d(TAG, "imgName: " + imgName + " size: " + aImgData.length);

        try {
            OutputStream buffer;
            // From Android 10 (Q) the image goes through MediaStore into Pictures/ and has no
            // direct file path. Older versions write into a subfolder named after the app under
            // the public Pictures directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, imgName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");


                ContentResolver contentResolver = m_MainAC.getContentResolver();
                Uri imageFilePath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Uri insertUri = contentResolver.insert(imageFilePath, values);
                // The stream writes to the row that was just inserted, identified by insertUri.
                buffer = contentResolver.openOutputStream(insertUri);
                Log.d(TAG, "insertUri: " + insertUri.toString());

            } else {
                String storePath =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                .toString()
                                +
                                File.separator
                                +
                                XlUtil.getApplicationName(m_MainAC);
                File imagesDir = new File(storePath);
                // mkdir creates only the last level and its result is ignored. If the folder is
                // still missing, opening the file throws FileNotFoundException, which is reported
                // as "0".
                if (!imagesDir.exists())
                    imagesDir.mkdir();

                File imgFile = new File(storePath, imgName);
                Log.d(TAG, "imagesDir: " + imgFile.getAbsolutePath());
                buffer = new FileOutputStream(imgFile);
            }

            // The finally block closes the stream even when the write throws, and the exception
            // still reaches the outer catch.
            try {
                buffer.write(aImgData);
            } finally {
                buffer.close();
            }

            // Success is reported as "1" rather than a path because the MediaStore branch has no
            // file path to give.
            notifyOnEventListener(XL_PHOTO_SAVE_STATE, "1");
        }catch (SecurityException | FileNotFoundException ex) {
            Log.i(TAG, "storage permission denied!");
            ex.printStackTrace();
            notifyOnEventListener(XL_PHOTO_SAVE_STATE, "0");
        } catch (Exception e) {
            e.printStackTrace();
            notifyOnEventListener(XL_PHOTO_SAVE_STATE, "0");
        }
    }

    /**
     * Writes into the app-specific external "pictures" directory with no permission request on
     * this path, and reports the absolute file path instead of "1".
     */
    void SaveToAppPictures(byte[] aImgData)
    {
        String imgName = "IMG_" + System.currentTimeMillis() + ".png";
        Log.d(TAG, "imgName: " + imgName + " size: " + aImgData.length);

        try {
            String storePath = m_MainAC.getExternalFilesDir("pictures").getAbsolutePath();
            File imagesDir = new File(storePath);
            if (!imagesDir.exists())
                imagesDir.mkdir();

            File imgFile = new File(storePath, imgName);
            Log.d(TAG, "imagesDir: " + imgFile.getAbsolutePath());
            try (OutputStream buffer = new FileOutputStream(imgFile)) {
                buffer.write(aImgData);
            }


            notifyOnEventListener(XL_PHOTO_SAVE_STATE, imgFile.getAbsolutePath());
        }catch (SecurityException | FileNotFoundException ex) {
            Log.i(TAG, "storage permission denied!");
            ex.printStackTrace();
            notifyOnEventListener(XL_PHOTO_SAVE_STATE, "0");
        } catch (Exception e) {
            e.printStackTrace();
            notifyOnEventListener(XL_PHOTO_SAVE_STATE, "0");
        }
    }






     /**
      * Only request code 6017 with RESULT_OK is handled, so a cancelled pick sends no event.
      */
     public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(m_MainAC == null) {
            return;
        }

        if (requestCode == 6017) {
            Log.d(TAG, String.format("onActivityResult - requestCode:%d resultCode:%d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK)
            {
               Uri fileUri = data.getData();

                ShareFromAlbumResult(fileUri);
            }
        }
    }

    public void GetAlbumPicturePath() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
        }else {
            intent.setType("*/*");
        }

        List<ResolveInfo> resolveInfos = m_MainAC.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        // If no activity can handle the intent, nothing is started and no event is sent.
        if(resolveInfos.size()>0){
            m_MainAC.startActivityForResult(intent, 6017);
        }
    }

    private void ShareFromAlbumResult(Uri selectedFile) {
        if(selectedFile == null) {
            Log.d(TAG, "selectedFile is null");
            notifyOnEventListener(XL_PHOTO_GET_PATH, "");
        } else {
            Log.i(TAG, "ShareFromAlbumResult. selectedFile: " + selectedFile.toString());

            String extension;
            String mimeType = null;

            // The extension is first read from the Uri string. When it yields no MIME type,
            // ContentResolver.getType is asked instead, and the extension becomes the text after
            // the last '/'; for example, "image/jpeg" gives "jpeg".
            extension = MimeTypeMap.getFileExtensionFromUrl(selectedFile.toString());
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                Log.i(TAG, String.format("selectedFile extension: %s MimeType: %s", extension, mimeType));
            }else
                extension = "";

            if (mimeType == null) {

                mimeType = m_MainAC.getContentResolver().getType(selectedFile);
                if (mimeType != null){
                    int nIndex = mimeType.lastIndexOf('/');
                    if(nIndex > 0)
                       extension = mimeType.substring(nIndex+1);
                    else
                       extension = "";
                }
                Log.i(TAG, String.format("selectedFile extension: %s MimeType: %s", extension, mimeType));

            }


            // A type that is still unknown after both lookups is treated as an invalid file.
            if( mimeType == null) {
                Log.i(TAG, "File invalid. Path: " + selectedFile.toString());
                notifyOnEventListener(XL_PHOTO_GET_PATH, "");
            } else {

                // Images are copied into app storage. Videos are reported as the Uri's path
                // component, without any copy.
                if(mimeType.startsWith("image")) {
                    SaveAlbumFileToAppPicture(selectedFile, extension);
                }
                else if(mimeType.startsWith("video")) {
                    notifyOnEventListener(XL_PHOTO_GET_PATH, selectedFile.getPath());
                } else {
                    Log.i(TAG, "File invalid. Path: " + selectedFile.toString());
                    notifyOnEventListener(XL_PHOTO_GET_PATH, "");
                }
            }
        }

    }

    void SaveAlbumFileToAppPicture(Uri selectedFile, String extension)  {
        try{
            String storePath = m_MainAC.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            File imagesDir = new File(storePath);
            if (!imagesDir.exists())
                imagesDir.mkdir();

            // The fixed name photo_cache.<ext> means each pick overwrites the previous copy with
            // the same extension. An empty extension gives "photo_cache.".
            String cacheFile = "photo_cache." + extension;
            File dstFile = new File(storePath, cacheFile);
            Log.i(TAG, "SaveAlbumFileToAppPicture: " + dstFile.getAbsolutePath());

            try (InputStream is = m_MainAC.getContentResolver().openInputStream(selectedFile);
                 FileOutputStream fo = new FileOutputStream(dstFile)) {
                // The buffer is 1024*1024*5 = 5,242,880 bytes. The loop reads until -1 and writes
                // only readCount bytes each pass, so a short final read adds no extra bytes.
                byte[] buffer = new byte[1024 * 1024 * 5];
                int readCount;
                while ((readCount = is.read(buffer)) != -1) {
                    fo.write(buffer, 0, readCount);
                }
            }

            notifyOnEventListener(XL_PHOTO_GET_PATH, dstFile.getAbsolutePath());
        }catch (Exception ex) {
            Log.i(TAG, "SaveAlbumFileToAppPicture fail: " + ex.getLocalizedMessage());
            notifyOnEventListener(XL_PHOTO_GET_PATH, "");
        }
    }

}
