/*
 * Plays the gallery, camera and crop activities around GlobalConfig.imageSwitcher: each test reads
 * the intent the bridge starts, answers it through the shadow activity, and checks the JSON that
 * then reaches JS. Gallery results come back as requestType 104 and camera-and-crop results as
 * 105, with code "0" on success.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageSwitcherTest {

    /**
     * Writes a 40x30 JPEG, making parent folders first so that a path chosen by the app, such as
     * the camera output, can be written.
     */
    private static File writeJpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static JSONObject lastResponse() throws Exception {
        // Responses accumulate over the test, so the newest is the last one.
        List<String> responses = AppTestSupport.jsResponses();
        return new JSONObject(responses.get(responses.size() - 1));
    }

    @Test
    public void galleryPhotoIsCopiedToTheTempFile() throws Exception {
        AppActivity activity = AppTestSupport.launch();
        ShadowActivity shadow = shadowOf(activity);

        // Type 2 opens the picker; here its result is reported straight away, with no crop step.
        assertEquals("true", GlobalConfig.imageSwitcher("{\"requestType\":2,\"cropWidth\":0,\"cropHeight\":0}"));
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = writeJpeg(new File(activity.getCacheDir(), "photo.jpg"));
        // A file Uri from the picker is copied into the app's temp file, whose path comes back in
        // the response.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        JSONObject response = lastResponse();
        assertEquals(104, response.getInt("requestType"));
        assertEquals("0", response.getJSONObject("response").getString("code"));
        String path = response.getJSONObject("response").getString("path");
        assertTrue(path.endsWith("K3K_PickerTemp.jpg"));
        assertTrue(new File(path).length() > 0);

        // A pick through the Downloads documents provider: the path comes from the downloads provider.
        String downloads = "com.android.providers.downloads.documents";
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "com.android.providers.downloads.ui";
        provider.name = "DownloadStorageProvider";
        provider.authority = downloads;
        // Registering the provider with the documents interface filter lets its Uri be recognised
        // as a document Uri; the cursor below then supplies the file path for document 7.
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(provider.packageName, provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        final File download = writeJpeg(new File(activity.getCacheDir(), "download.jpg"));
        shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://downloads/public_downloads/7"), new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public String getString(int column) { return download.getPath(); }
            @Override public void close() { }
        });
        // Deleting the temp file first means the length check below proves that the second pick
        // wrote it again.
        new File(path).delete();
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(downloads, "7")));
        assertEquals("0", lastResponse().getJSONObject("response").getString("code"));
        assertTrue(new File(path).length() > 0);

        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick reports code 1 and no path.
        assertEquals("{\"requestType\":104,\"response\":{\"code\":\"1\"}}", lastResponse().toString());
    }

    @Test
    public void cameraNeedsPermissionThenCropsItsPhoto() throws Exception {
        AppActivity activity = AppTestSupport.launch();
        ShadowActivity shadow = shadowOf(activity);
        String request = "{\"requestType\":1,\"cropWidth\":100,\"cropHeight\":100}";

        // Without the camera permission the call still answers "true" but only asks for
        // permissions: the permission request is the only activity started.
        assertEquals("true", GlobalConfig.imageSwitcher(request));
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        // With both permissions granted, the same request now starts the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        GlobalConfig.imageSwitcher(request);
        Intent camera = shadow.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo to the camera's output Uri, acting as the camera app.
        writeJpeg(new File(output.getPath()));

        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop asks for the requested cropWidth as its output width.
        assertEquals(100, crop.getIntExtra("outputX", 0));

        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        JSONObject response = lastResponse();
        assertEquals(105, response.getInt("requestType"));
        assertEquals("0", response.getJSONObject("response").getString("code"));
        // The path reported is the camera's output path, not a separate crop file.
        assertEquals(output.getPath(), response.getJSONObject("response").getString("path"));
    }
}
