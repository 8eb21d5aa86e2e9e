/*
 * Exposes a method to JavaScript that decodes a Base64 string and saves the bytes as a PDF in the
 * public Downloads folder. The caller's promise is always resolved, with either a success or a
 * failure message, and is never rejected. The arguments and the promise are kept in fields because
 * the save may run later, from the permission callback, after the storage-write permission has
 * been requested. Above API level Q the file is written at once through a File path. On Q and
 * below the permission is checked first; Q then saves through MediaStore and older levels use the
 * File path.
 */
package tr.com.sybevik.bizimkart.base64Utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64ToPdfUtil extends ReactContextBaseJavaModule implements PermissionListener {

    /**
     * These fields hold the latest call's arguments and promise, which the permission callback
     * reads later; a second call made before the first finishes replaces them.
     */
    String globBase64Data = "";
    String globFileName = "";
    Promise globPromise = null;

    Base64ToPdfUtil(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void saveBase64ToPdf(String base64Data, String fileName, Promise promise) {
        globBase64Data = base64Data;
        globFileName = fileName;
        globPromise = promise;
        // Above Q no permission check runs, and the two remaining branches take the same
        // permission path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            savePdfOnNewerDevices(base64Data, fileName);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            checkWritePermission();
        } else {
            checkWritePermission();
        }
    }

    private void checkWritePermission() {
        // When the permission is missing, the save is deferred: the request below uses code 1,
        // which onRequestPermissionsResult matches before saving with the stored fields.
        if (ContextCompat.checkSelfPermission(getReactApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionAwareActivity permissionAwareActivity = (PermissionAwareActivity) getCurrentActivity();
            permissionAwareActivity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1, this);
        } else {
            // Q itself falls through to the MediaStore path, while P and older write the file directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                savePdfOnNewerDevices(globBase64Data, globFileName);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                savePdfOnNewerDevices(globBase64Data, globFileName);
            } else {
                savePdfOnOlderDevices(globBase64Data, globFileName);
            }
        }
    }

    public void savePdfOnNewerDevices(String base64Data, String fileName) {
        // Writes directly into the shared Downloads directory; this path runs both above Q and
        // below Q.
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        // The .pdf suffix is added here, so fileName "report" becomes Downloads/report.pdf.
        File file = new File(path + "/" + fileName + ".pdf");
        try {
            String basePath = path.getCanonicalPath() + File.separator;
            // Canonical paths resolve any .. segments, so a name like ../report lands outside
            // Downloads, fails this prefix test and ends in the failure message; the trailing
            // separator keeps a sibling directory such as DownloadsX from passing.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            // Passing false as the append flag replaces any existing file of the same name instead
            // of adding to it.
            try (FileOutputStream os = new FileOutputStream(file, false)) {
                os.write(decodedBytes);
                os.flush();
            }
            globPromise.resolve("Dosya indirilenler klasörüne kaydedildi.");
        } catch (Exception e) {
            Log.e("Base64Err", e.getMessage());
            globPromise.resolve("Dosya kaydedilirken sorun oluştu.");
        }
    }

    public void savePdfOnOlderDevices(String base64Data, String fileName) {
        // Runs only on Q; the entry is described by display name, PDF MIME type and Downloads as
        // its relative path, so no file path is built and no .pdf suffix is added.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        ContentResolver contentResolver = getReactApplicationContext().getContentResolver();
        Uri uri = null;
        try {
            // The insert returns a content URI in the external files collection, and the decoded
            // bytes are then written through that URI's file descriptor.
            uri = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            try (ParcelFileDescriptor pdf = contentResolver.openFileDescriptor(uri, "w");
                 FileOutputStream os = new FileOutputStream(pdf.getFileDescriptor())) {
                os.write(Base64.decode(base64Data, Base64.DEFAULT));
            } catch (Exception e) {
                // Rethrowing passes control to the outer catch, which deletes the inserted entry.
                globPromise.resolve("Dosya kaydedilirken sorun oluştu.");
                throw e;
            }
            // Clear the pending flag so the file becomes visible
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(uri, contentValues, null, null);

            // "wa" appends: the default mode "w" would truncate the file just written.
            OutputStream outputStream = contentResolver.openOutputStream(uri, "wa");
            if (outputStream == null) {
                globPromise.resolve("Dosya kaydedilirken sorun oluştu.");
            } else {
                outputStream.close();
            }
        } catch (Exception e2) {
            // Removes the entry created by the insert so that a failed save does not keep it.
            contentResolver.delete(uri, null, null);
            Log.e("Base64Err", e2.getMessage());
            globPromise.resolve("Dosya kaydedilirken sorun oluştu.");
        }
        globPromise.resolve("Dosya indirilenler klasörüne kaydedildi.");
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in checkWritePermission; permissions and grantResults
        // are parallel arrays indexed together.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // Uses the same version split as checkWritePermission, applied to the
                        // arguments stored when saveBase64ToPdf was called.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            savePdfOnNewerDevices(globBase64Data, globFileName);
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            savePdfOnNewerDevices(globBase64Data, globFileName);
                        } else {
                            savePdfOnOlderDevices(globBase64Data, globFileName);
                        }
                    } else {
                        // A denial resolves the pending promise with the failure message, so the
                        // JavaScript caller still receives an answer.
                        globPromise.resolve("Dosya kaydedilirken sorun oluştu.");
                    }
                }
            }
        }
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "Base64ToPdfUtil";
    }
}
