/*
 * Bridges JavaScript photo requests to Android's camera, gallery picker and system crop screen,
 * then reports the outcome back to JavaScript. imageSwitcher parses the JSON request, stores the
 * crop size in static fields and starts an activity for result. The host activity must call init
 * first and must forward its results to onActivityResult. That method maps each request code to a
 * response type and hands the image to crop when both crop sizes are positive. Camera output, crop
 * output and re-encoded gallery images all share one temp file in the writable directory, and
 * sendResponse evaluates the JavaScript handler on the GL thread.
 */
package org.cocos2dx.javascript.device;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.javascript.toolkit.AppKits;
import org.cocos2dx.javascript.toolkit.DeviceUtil;
import org.cocos2dx.javascript.toolkit.Util;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSwitcher {
    /**
     * These codes are both the requestType values read from the JSON request and the request codes
     * passed to startActivityForResult, so onActivityResult can route results by them.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;        // 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;       // 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;          // 结果

    /**
     * Sent as strings in the "code" field of each response.
     */
    private static final String ERR_SUCCESS = "0";
    private static final String ERR_CANCEL = "1";
    private static final String ERR_FAILED = "2";

    /**
     * Each capture, crop or re-encode overwrites this one file, so a path sent to JavaScript stays
     * valid only until the next request.
     */
    private static final String TEMP_FILE_NAME = "K3K_PickerTemp.jpg";

    private static final String TAG = "PhotoActivityLog";

    /**
     * Static so the static imageSwitcher can use it; init must set it before any request is
     * handled.
     */
    private static Activity mActivity;

    private static ImageSwitcher instance = null;

    /**
     * 获得系统相机单例
     * @return ImageSwitcher
     */
    public static ImageSwitcher getInstance() {
        if (null == instance) {
            instance = new ImageSwitcher();
        }
        return instance;
    }

    /**
     * context 必须是 Activity
     */
    public void init(Context context) {
        // A non-Activity context fails this cast with ClassCastException.
        mActivity = (Activity) context;
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Taken from the latest request and read again when the result arrives, so a second request
     * before then replaces the sizes used for the first.
     */
    private static int mCropWidth;
    private static int mCropHeight;

    /**
     * Example input {"requestType":1,"cropWidth":200,"cropHeight":200} launches the camera with
     * cropping enabled. "true" means the JSON parsed, even for an unlisted requestType such as 3,
     * which matches no case; a missing key such as cropWidth makes getInt throw and yields
     * "false".
     */
    public static String imageSwitcher(String jsonData) {
        try {
            JSONObject args = new JSONObject(jsonData);
            int requestType = args.getInt("requestType");
            mCropWidth = args.getInt("cropWidth");
            mCropHeight = args.getInt("cropHeight");

            switch (requestType) {
                case PHOTO_REQUEST_CAMERA:  //拍照
                    boolean cameraGranted = AppKits.granted(mActivity, Manifest.permission.CAMERA);
                    // Without camera permission this only asks for it and sends no response. The
                    // request code 0 used here is not handled by onActivityResult, so JavaScript
                    // has to call again after permission is granted.
                    if (!cameraGranted) {
                        Log.d(TAG, "未开启相机权限");
                        ActivityCompat.requestPermissions(mActivity, new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                        }, 0);
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image to the temp file through this file Uri,
                        // and the result branch reads it back from there instead of from the
                        // returned Intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageSwitcher.getInstance().getWritableDir(), TEMP_FILE_NAME)));
                        //根据Intent启动拍照
                        mActivity.startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
                    }
                    break;
                case PHOTO_REQUEST_GALLERY: //从相册中选择
                    Intent intent = new Intent();
                    // 开启Pictures画面Type设定为image
                    intent.setType("image/*");
                    // 使用Intent.ACTION_PICK这个Action
                    intent.setAction(Intent.ACTION_PICK);
                    // 取得相片后返回本画面
                    mActivity.startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                    break;
            }
            return "true";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "false";
    }

    /**
     * Responses use requestType 103 for camera, 104 for gallery and 105 for crop. In every branch,
     * RESULT_CANCELED means cancelled, and RESULT_OK is the only success code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "ImageSwitcher onActivityResult.");

        switch (requestCode) {
            case PHOTO_REQUEST_CAMERA:  //拍照
                Log.d(TAG, "CAREMA.");
                if (resultCode == Activity.RESULT_CANCELED) {
                    sendResponse(103, ERR_CANCEL, null);//取消
                } else if (resultCode != Activity.RESULT_OK) {
                    sendResponse(103, ERR_FAILED, null);//失败
                } else {    // 拍照完成
                    String filename = getWritableDir() + File.separator + TEMP_FILE_NAME;
                    // With positive sizes, e.g. 200x200, the photo goes to crop and the reply
                    // comes later as type 105; otherwise the temp path is reported at once as type
                    // 103.
                    if (mCropWidth > 0 && mCropHeight > 0) {
                        Uri uri = Uri.parse("file://" + filename);
                        // 设置裁剪
                        crop(uri);
                    } else {
                        sendResponse(103, ERR_SUCCESS, filename);
                    }
                }
                break;
            case PHOTO_REQUEST_GALLERY: //从相册中选择
                Log.d(TAG, "GALLERY.");
                if (resultCode == Activity.RESULT_CANCELED) {
                    sendResponse(104, ERR_CANCEL, null);//取消
                } else if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    Log.d(TAG, "GALLERY > 图片路径：" + uri);

                    //获取图片路径
                    String filename = getImageAbsolutePath(uri);
                    // getImageAbsolutePath returns an empty string when the Uri cannot be mapped
                    // to a file path.
                    if (TextUtils.isEmpty(filename)) {
                        sendResponse(104, ERR_FAILED, null);//失败
                    } else {
                        // The original content Uri goes to the cropper, not the resolved path; the
                        // reply then arrives through the PHOTO_REQUEST_CUT branch.
                        if (mCropHeight > 0 && mCropWidth > 0) {
                            // 设置裁剪
                            crop(uri);
                        } else {
                            // Re-encodes the picked image into the temp file. If encoding or
                            // writing fails, filename keeps the original gallery path and is still
                            // reported as success.
                            byte[] imageBytes = Util.image2Bytes(filename, true, 60, mActivity);
                            if (imageBytes != null) {
                                if (AppKits.writeFile(getWritableDir(), TEMP_FILE_NAME, imageBytes))
                                    filename = getWritableDir() + File.separator + TEMP_FILE_NAME;
                            }
                            sendResponse(104, ERR_SUCCESS, filename);
                        }
                    }
                } else {
                    sendResponse(104, ERR_FAILED, null);//失败
                }
                break;
            case PHOTO_REQUEST_CUT:     //裁剪图片结果
                Log.d(TAG, "CUT.");
                if (resultCode == Activity.RESULT_CANCELED) {
                    sendResponse(105, ERR_CANCEL, null);//取消
                } else if (resultCode != Activity.RESULT_OK) {
                    sendResponse(105, ERR_FAILED, null);//失败
                } else {
                    try {
                        // crop told the cropper to write to this same temp file through
                        // EXTRA_OUTPUT.
                        String filename = getWritableDir() + File.separator + TEMP_FILE_NAME;
                        Uri selectImg = Uri.parse("file://" + filename);
                        Log.d(TAG, "CUT > 图片路径：" + selectImg);

                        // When read permission is missing, this returns after asking for it, and
                        // no type 105 response is sent for this crop.
                        if (!AppKits.granted(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Log.d(TAG, "未开启读写权限");
                            ActivityCompat.requestPermissions(mActivity, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                            }, 0);
                            return;
                        }

                        //拿到剪切数据
                        InputStream is = mActivity.getContentResolver().openInputStream(selectImg);
                        // decodeStream yields null for a missing or undecodable file, which is
                        // reported as a failure below.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bitmap == null) {
                            sendResponse(105, ERR_FAILED, null);//失败
                        } else {
                            // Unlike the gallery branch, a failed encode or write here still
                            // reports success but with a null path.
                            byte[] croppedBytes = Util.image2Bytes(bitmap, true, 60, false);
                            if (croppedBytes != null) {
                                if (AppKits.writeFile(getWritableDir(), TEMP_FILE_NAME, croppedBytes))
                                    filename = getWritableDir() + File.separator + TEMP_FILE_NAME;
                                else
                                    filename = null;
                            } else {
                                filename = null;
                            }
                            sendResponse(105, ERR_SUCCESS, filename);
                        }
                    } catch (IOException e) {
                        // If the crop output cannot be opened, JS is told that the crop failed.
                        e.printStackTrace();
                        sendResponse(105, ERR_FAILED, null);//失败
                    }
                }
                break;
        }
    }

    /**
     * Builds e.g. {"requestType":103,"response":{"code":"0","path":".../K3K_PickerTemp.jpg"}}.
     * With a null path, org.json's put removes the key, so "path" is absent from the response.
     */
    private void sendResponse(final int requestType, final String code, final String path) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("requestType", requestType);    //请求类型
            JSONObject respData = new JSONObject();
            respData.put("code", code);
            respData.put("path", path);
            ret.put("response", respData);

            final String jsonStr = ret.toString();

            Log.d(TAG, "call js data: " + jsonStr);

            // 转义后放入js单引号字符串中
            final String escapedJson = jsonStr.replace("\\", "\\\\").replace("'", "\\'");

            // onActivityResult runs on the UI thread, while the JavaScript engine must be called
            // from the GL thread, so the evaluation is posted there.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // 在GL线程中执行js回调
                    Cocos2dxJavascriptJavaBridge.evalString("cc.InterfaceManager.handleResponse('" + escapedJson + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getWritableDir() {
        return DeviceUtil.getWritableDir(mActivity);
    }

    /**
     * 获取图片的绝对路径
     * @param uri 图片Uri
     * @return 绝对路径，获取失败时为空字符串
     */
    private String getImageAbsolutePath(Uri uri) {
        // Tries document Uris by provider authority first, then any content Uri through its data
        // column, then a file Uri's path; every unresolved case ends as an empty string.
        if (null == uri) return "";
        String imagePath = null;
        // Document Uris exist only from KitKat on, so older devices skip straight to the scheme
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(mActivity, uri)) {
            if (isExternalStorageDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Example: document id "primary:DCIM/a.jpg" gives storageDir + "/DCIM/a.jpg". Ids
                // on other volumes leave imagePath null, so the method returns "".
                String[] split = docId.split(":");
                if (split[0].equalsIgnoreCase("primary")) {
                    String storageDir = DeviceUtil.getExternalStorageDirectory();
                    if (storageDir != null) {
                        imagePath = storageDir + "/" + split[1];
                    }
                }
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Example: "image:1234" queries the external images table with _ID = 1234. Any
                // other type leaves contentUri null, and getDataColumn then returns null.
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = null;
                if (type.equals("image")) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = new String[]{split[1]};

                imagePath = getDataColumn(contentUri, selection, selectionArgs);
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a number and appended to the public downloads Uri;
                // a non-numeric id makes Long.valueOf throw NumberFormatException.
                final Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                imagePath = getDataColumn(contentUri, null, null);
            }
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            // For this authority the last path segment is used as the path itself, and no query is
            // made.
            if (isGooglePhotosUri(uri))
                imagePath = uri.getLastPathSegment();
            else
                imagePath = getDataColumn(uri, null, null);
        }
        // File
        else if (uri.getScheme().equalsIgnoreCase("file")) {
            imagePath = uri.getPath();
        }
        return null != imagePath ? imagePath : "";
    }

    /**
     * Starts the system crop screen with a fixed 1:1 selection box and the requested output size,
     * writing a JPEG to the temp file. In the camera flow the input and output are the same file,
     * so the crop overwrites the photo. A 300x200 request still uses a square box but asks for
     * 300x200 output.
     */
    private void crop(Uri data) {
        // 调用系统的裁剪
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("crop", "true");

        intent.putExtra("circleCrop", false);
        // 设置裁剪框比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 设置输出图片的宽高
        intent.putExtra("outputX", mCropWidth);
        intent.putExtra("outputY", mCropHeight);

        intent.putExtra("return-data", false);
        //裁剪输出方式：返回指定的Uri
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + DeviceUtil.getWritableDir(mActivity) + File.separator + TEMP_FILE_NAME));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        mActivity.startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Returns the file-path (DATA) column of the first matching row, or null when the Uri is null
     * or no row matches. The finally block closes the cursor even on the early return.
     */
    private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        if (null == uri) return null;

        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};

        try {
            cursor = mActivity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Classifies a document Uri by exact authority match; getImageAbsolutePath checks these
     * helpers in a fixed order to choose how to parse the document id.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return uri.getAuthority().equals("com.android.externalstorage.documents");
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return uri.getAuthority().equals("com.android.providers.downloads.documents");
    }

    private static boolean isMediaDocument(Uri uri) {
        return uri.getAuthority().equals("com.android.providers.media.documents");
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return uri.getAuthority().equals("com.google.android.apps.photos.content");
    }
}
