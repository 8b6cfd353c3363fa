/*
 * Lets the game pick one image from the device gallery, re-encode it as a JPEG on a white
 * background and get back the saved file name and pixel size. A request enters at
 * OnPickChatImagePhoto, passes through showPicturePicker2, which may first ask for storage
 * permission, then OpenAlbum launches a picker activity. The host activity must forward
 * onRequestPermissionsResult and onActivityResult here; the latter hands the chosen Uri to
 * startImagePickPostProcess, which converts the image and reports through SendResult on the
 * "getChatImgUrl" channel. The singleton keeps state across these steps: mActivity from init,
 * cacheFolder saved when the picker opens and temp_cacheFolder saved across a permission request.
 * A remote switch picks between a compat path, which checks the activity and resolves intents
 * first, and a legacy path that does neither.
 */
package com.chat.img;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.evmerio.SdkManager;
import com.evmerio.utils.SwitchConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatImageController
{
    /**
     * volatile makes a thread that sees a non-null Instance also see a fully constructed object,
     * which the unlocked first check in getInstance relies on.
     */
    private static volatile ChatImageController Instance = null;
    /**
     * Double-checked locking: the lock is taken only while Instance is still null, and the second
     * check inside it stops two racing threads from each creating an instance.
     */
    public static ChatImageController getInstance()
    {
        if (Instance == null)
        {
            synchronized (ChatImageController.class)
            {
                if (Instance == null)
                    Instance = new ChatImageController();
            }
        }
        return Instance;
    }

    private static final String TAG = "ChatImageController";
    /**
     * Set only by init, so init must run before a pick; the legacy branches call methods on it
     * with no null check, and LogToFeishu drops messages while it is null.
     */
    private Activity mActivity;
    /**
     * Written when the album opens and read later by startImagePickPostProcess, because the picker
     * result comes back through onActivityResult without the folder.
     */
    private String cacheFolder;
    /**
     * Holds the folder during a storage permission request, since the permission callback only
     * receives the request code; a later request overwrites it.
     */
    private String temp_cacheFolder;
    /**
     * Cap on the longest side of the output image in pixels, used by the ImageDecoder target size
     * and by the sample-size and rescale helpers.
     */
    private static final int MAX_DIMENSION = 2048;
    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 70;

    public void init(Activity activity)
    {
        mActivity = activity;
    }

    public Activity getCurActivity()
    {
        return mActivity;
    }

    /**
     * Read again at every step instead of once, so the compat or legacy branch is picked each time
     * this is called; the default is legacy when the switch is absent.
     */
    private boolean useChatImageAlbumCompat()
    {
        return SwitchConfig.CheckSwitch("chat_image_album_compat", false);
    }

    /**
     * type is only written to the log; it has no effect on which picker opens.
     */
    public void OnPickChatImagePhoto(String cacheFolder,int type)
    {
        Log.d(TAG, "OnPickChatImageStart "+ cacheFolder);
        LogToFeishu("ChatImg_Step6_JavaReceive_code=" + type);
        boolean useCompat = useChatImageAlbumCompat();
        LogToFeishu("ChatImg_Step6_Mode_" + (useCompat ? "compat" : "legacy"));
        // In compat mode a dead or finishing activity is reported as "activity_invalid" before
        // anything starts, and the picker is posted to the UI thread; legacy mode runs the picker
        // on the calling thread.
        if (useCompat)
        {
            Activity activity = getValidActivity();
            if (activity == null)
            {
                LogToFeishu("ChatImg_Step6_ActivityInvalid_beforePick");
                SendResultWithReason("activity_invalid");
                return;
            }
            activity.runOnUiThread(() -> showPicturePicker2(cacheFolder));
        }
        else
        {
            showPicturePicker2(cacheFolder);
        }
    }

    /**
     * Also the re-entry point after a granted permission. On API 33 and up it opens the album
     * straight away; on older versions it first needs WRITE_EXTERNAL_STORAGE and, if that is
     * missing, requests it and returns, leaving onRequestPermissionsResult to call back here with
     * temp_cacheFolder.
     */
    public void showPicturePicker2(String cacheFolder)
    {
        if (useChatImageAlbumCompat())
        {
            Activity activity = getValidActivity();
            if (activity == null)
            {
                LogToFeishu("ChatImg_Step6a_ActivityInvalid");
                SendResultWithReason("activity_invalid");
                return;
            }
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    LogToFeishu("ChatImg_Step6a_API33+_directOpen");
                    OpenAlbum(cacheFolder);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        // Saved before the request so the callback can resume with the same
                        // folder.
                        temp_cacheFolder = cacheFolder;
                        LogToFeishu("ChatImg_Step6a_API30_requestPermission");
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                CHAT_IMAGE_CODE.WRITE_EXTERNAL_STORAGE_REQUEST.getCode());
                    }
                    else
                    {
                        LogToFeishu("ChatImg_Step6a_API30_hasPermission");
                        OpenAlbum(cacheFolder);
                    }
                }
                else
                {
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        temp_cacheFolder = cacheFolder;
                        LogToFeishu("ChatImg_Step6a_API23_requestPermission");
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                CHAT_IMAGE_CODE.WRITE_EXTERNAL_STORAGE_REQUEST.getCode());
                    }
                    else
                    {
                        LogToFeishu("ChatImg_Step6a_API23_hasPermission");
                        OpenAlbum(cacheFolder);
                    }
                }
            }
            catch(Exception ex)
            {
                // Failures in compat mode are reported as a reason JSON object; the reason text is
                // "open_album_exception" with the exception message appended directly.
                LogToFeishu("上传聊天图片_打开相册失败_" + ex.getMessage());
                ex.printStackTrace();
                SendResultWithReason("open_album_exception" + ex.getMessage());
            }
            // Ends the compat branch so the legacy code below does not request permission or open
            // the album a second time.
            return;
        }
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                LogToFeishu("ChatImg_Step6a_API33+_directOpen");
                OpenAlbum(cacheFolder);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // Legacy branch: uses mActivity directly, without the finishing or destroyed
                // checks that getValidActivity makes.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    temp_cacheFolder = cacheFolder;
                    LogToFeishu("ChatImg_Step6a_API30_requestPermission");
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            CHAT_IMAGE_CODE.WRITE_EXTERNAL_STORAGE_REQUEST.getCode());
                }
                else
                {
                    LogToFeishu("ChatImg_Step6a_API30_hasPermission");
                    OpenAlbum(cacheFolder);
                }

            }
            else
            {
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    temp_cacheFolder = cacheFolder;
                    LogToFeishu("ChatImg_Step6a_API23_requestPermission");
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            CHAT_IMAGE_CODE.WRITE_EXTERNAL_STORAGE_REQUEST.getCode());
                }
                else
                {
                    LogToFeishu("ChatImg_Step6a_API23_hasPermission");
                    OpenAlbum(cacheFolder);
                }
            }
        }
        catch(Exception ex)
        {
            LogToFeishu("上传聊天图片_打开相册失败_" + ex.getMessage());
            ex.printStackTrace();
            // Legacy failures send the bare empty payload, so the game gets no reason, unlike in
            // the compat branch.
            SendResult();
        }
    }

    /**
     * Launches the picker chosen by the same switch; both variants store cacheFolder before
     * starting the activity.
     */
    private void OpenAlbum(String cacheFolder)
    {
        if (useChatImageAlbumCompat())
        {
            openAlbumCompat(cacheFolder);
        }
        else
        {
            openAlbumLegacy(cacheFolder);
        }
    }

    private void openAlbumLegacy(String cacheFolder)
    {
        Log.d(TAG, "打开相册: " + cacheFolder);
        // Stored before launching so the result processing writes into this folder.
        this.cacheFolder = cacheFolder;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // ACTION_PICK_IMAGES opens the system photo picker on API 33 and up; older versions
            // use ACTION_PICK on the MediaStore images collection.
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            LogToFeishu("ChatImg_Step6b_OpenAlbum_PICK_IMAGES");
        }
        else
        {
            intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            LogToFeishu("ChatImg_Step6b_OpenAlbum_ACTION_PICK");
        }
        // There is no resolveActivity check here, so a device with no handler throws from
        // startActivityForResult, and showPicturePicker2's catch turns that into an empty result.
        mActivity.startActivityForResult(intent, CHAT_IMAGE_CODE.OPEN_ALBUM_PICK_PICTURE.getCode());
        LogToFeishu("ChatImg_Step6c_startActivityForResult_OK");
    }

    /**
     * Tries candidate intents in order and launches the first one with a handler. API 33 and up
     * tries the photo picker first, then ACTION_GET_CONTENT; older versions try ACTION_GET_CONTENT
     * first, then ACTION_PICK. If none resolves, the game receives "album_handler_missing".
     */
    private void openAlbumCompat(String cacheFolder)
    {
        Log.d(TAG, "打开相册: " + cacheFolder);
        this.cacheFolder = cacheFolder;
        Activity activity = getValidActivity();
        if (activity == null)
        {
            LogToFeishu("ChatImg_Step6b_ActivityInvalid");
            SendResultWithReason("activity_invalid");
            return;
        }
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Intent pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            // Limits the photo picker to a single image, matching the one Uri that
            // onActivityResult processes.
            pickIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1);
            if (pickIntent.resolveActivity(activity.getPackageManager()) != null)
            {
                intent = pickIntent;
                LogToFeishu("ChatImg_Step6b_OpenAlbum_PICK_IMAGES");
            }
            else
            {
                LogToFeishu("ChatImg_Step6b_PICK_IMAGES_NoHandler");
            }
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.setType("image/*");
            // CATEGORY_OPENABLE asks only for content that can be opened as a stream, which the
            // decoders below need.
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // GET_CONTENT is used only when the photo picker did not resolve; otherwise its intent
            // is built but discarded.
            if (intent == null && contentIntent.resolveActivity(activity.getPackageManager()) != null)
            {
                intent = contentIntent;
                LogToFeishu("ChatImg_Step6b_OpenAlbum_GET_CONTENT");
            }
            else if (intent == null)
            {
                LogToFeishu("ChatImg_Step6b_GET_CONTENT_NoHandler");
            }
        }
        else
        {
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.setType("image/*");
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (contentIntent.resolveActivity(activity.getPackageManager()) != null)
            {
                intent = contentIntent;
                LogToFeishu("ChatImg_Step6b_OpenAlbum_GET_CONTENT");
            }
            else
            {
                LogToFeishu("ChatImg_Step6b_GET_CONTENT_NoHandler");
            }
            if (intent == null)
            {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                if (pickIntent.resolveActivity(activity.getPackageManager()) != null)
                {
                    intent = pickIntent;
                    LogToFeishu("ChatImg_Step6b_OpenAlbum_ACTION_PICK");
                }
                else
                {
                    LogToFeishu("ChatImg_Step6b_ACTION_PICK_NoHandler");
                }
            }
        }
        if (intent == null)
        {
            LogToFeishu("ChatImg_Step6c_startActivityForResult_NoHandler");
            SendResultWithReason("album_handler_missing");
            return;
        }
        // Launch errors become a reason made of the exception class name and message, so the game
        // is told of the failure instead of getting no reply at all.
        try
        {
            activity.startActivityForResult(intent, CHAT_IMAGE_CODE.OPEN_ALBUM_PICK_PICTURE.getCode());
            LogToFeishu("ChatImg_Step6c_startActivityForResult_OK");
        }
        catch(Exception ex)
        {
            LogToFeishu("ChatImg_Step6c_startActivityForResult_Fail_" + ex.getClass().getSimpleName() + "_" + ex.getMessage());
            SendResultWithReason("start_activity_failed" + ex.getClass().getSimpleName() + "_" + ex.getMessage());
        }
    }

    /**
     * API 28 and up decodes with ImageDecoder; older versions use the two-pass BitmapFactory
     * method. A null result or any exception becomes the empty payload, so every processed pick
     * sends exactly one reply.
     */
    private void startImagePickPostProcess(Uri uri)
    {
        try
        {
            ProcessResult result;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                result = convertImageToJpegWithWhiteBg28(mActivity.getApplicationContext(), uri, cacheFolder);
            else
                result = convertImageToJpegWithWhiteBg(mActivity.getApplicationContext(), uri, cacheFolder);

            if (result != null)
            {
                String gameString = result.ToGameString();
                Log.d(TAG, "Pick Chat Image Result "+ gameString);
                LogToFeishu("ChatImg_Step6f_processOK");
                // Payload shape, e.g. {"1":"local_<uuid>","2":2048,"3":1536}, carrying the file
                // name and output size.
                SendResult(gameString);
            }
            else
            {
                LogToFeishu("ChatImg_Step6f_processNull");
                SendResult();
            }
        }
        catch(Exception ex)
        {
            LogToFeishu("上传聊天图片_处理图片失败_" + ex.getMessage());
            Log.e(TAG, ex.getMessage(), ex);
            SendResult();
        }
    }


    /**
     * Decodes an image from inputUri, scales it, draws it on a white background,
     * writes a JPEG to cacheFolder, and returns metadata.
     */
    public ProcessResult convertImageToJpegWithWhiteBg28(@NonNull Context context, @NonNull Uri inputUri, @NonNull String cacheFolder) throws IOException
    {
        // Guards direct callers, since ImageDecoder exists only from API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            throw new UnsupportedOperationException("Requires API 28+");
        }

        Bitmap original = null;
        try {
            // Primary decode via ImageDecoder with downsampling
            ImageDecoder.Source src = ImageDecoder.createSource(
                    context.getContentResolver(), inputUri);
            // The header listener sets the target size before pixels are decoded. Example:
            // 4000x3000 gives scale min(1, 2048/4000) = 0.512, so 2048x1536; a 1000x800 image
            // keeps scale 1 and is not upscaled.
            original = ImageDecoder.decodeBitmap(src, (decoder, info, source) -> {
                int ow = info.getSize().getWidth();
                int oh = info.getSize().getHeight();
                float scale = Math.min(1f, (float) MAX_DIMENSION / Math.max(ow, oh));
                int tw = (int) (ow * scale);
                int th = (int) (oh * scale);
                decoder.setTargetSize(tw, th);
            });
        } catch (IOException ioEx) {
            // The fallback decodes at full resolution, so an image taken through this path is not
            // capped at MAX_DIMENSION.
            Log.w(TAG, "ImageDecoder failed, fallback decodeStream: " + ioEx.getMessage());
            LogToFeishu("上传聊天图片_convertImageToJpegWithWhiteBg28 ImageDecoder失败 回滚到BitmapFactory_" + ioEx.getMessage());
            // Fallback path without downsampling
            try (InputStream is = context.getContentResolver().openInputStream(inputUri)) {
                original = BitmapFactory.decodeStream(is);
            }
        }

        // Both decoders failed, for example on an unreadable format; the caller turns null into an
        // empty result.
        if (original == null) {
            LogToFeishu("上传聊天图片_convertImageToJpegWithWhiteBg28 ImageDecoder失败 BitmapFactory也失败_" + inputUri.toString());
            return null;
        }

        // Draw onto white background
        Bitmap output = Bitmap.createBitmap(
                original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(output);
        // JPEG stores no alpha, so transparent pixels are painted over white here instead of
        // turning black.
        canvas.drawColor(Color.WHITE);
// Safe draw...
        boolean drawn = true;
        try {
            // ImageDecoder may return a HARDWARE-config bitmap, which a software Canvas refuses
            // with IllegalArgumentException; the retry below draws an ARGB_8888 software copy
            // instead.
            canvas.drawBitmap(original, 0f, 0f, null);
        } catch (IllegalArgumentException e) {
            drawn = false;
            LogToFeishu("ChatImg_Step6_DrawError_config="+original.getConfig()
                    +"_size="+original.getWidth()+"x"+original.getHeight()
                    +"_error="+e.toString());
        }
        if (!drawn) {
            original = original.copy(Bitmap.Config.ARGB_8888, false);
            canvas.drawBitmap(original, 0f, 0f, null);
        }
        // Frees the pixels of the bitmap last drawn; only output is needed from here on.
        original.recycle();

        // write JPEG file
        ensureDirectoryExists(cacheFolder);
        // The name has no extension, and only this name, relative to cacheFolder, goes into
        // ProcessResult, whatever the field name suggests.
        String fileName = "local_" + UUID.randomUUID().toString();
        File outFile = new File(cacheFolder, fileName);
        // Only FileNotFoundException is caught and turned into null; other IOExceptions, such as
        // from ensureDirectoryExists, go to startImagePickPostProcess and become an empty result.
        try (BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(outFile))) {
            output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
        }
        catch(FileNotFoundException ex)
        {
            LogToFeishu("上传聊天图片_convertImageToJpegWithWhiteBg28失败_" + ex.getMessage());
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }

        ProcessResult result = new ProcessResult(
                fileName, output.getWidth(), output.getHeight());
        output.recycle();
        return result;
    }
    /**
     * Decodes an image from inputUri, scales it, draws it on a white background,
     * writes a JPEG to cacheFolder, and returns metadata.
     */
    public ProcessResult convertImageToJpegWithWhiteBg(@NonNull Context context, @NonNull Uri inputUri, @NonNull String cacheFolder) throws Exception {
        ProcessResult result = null;
        // Decode bounds only
        int width, height;
        // The first pass reads only the header for the size; a new stream is opened for the second
        // pass because decoding consumes the first.
        try (InputStream is = context.getContentResolver().openInputStream(inputUri)) {
            if (is == null) {
                throw new IllegalArgumentException("Cannot open image Uri");
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            // When the header cannot be parsed, BitmapFactory leaves these at -1, the sample size
            // stays 1, and the second decode then fails with "Bitmap decode failed".
            width = opts.outWidth;
            height = opts.outHeight;
        }

        // Decode sampled and scaled
        try (InputStream is = context.getContentResolver().openInputStream(inputUri)) {
            if (is == null) {
                throw new IllegalArgumentException("Cannot open image Uri");
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Example: 5000x3000 halves to 2500x1500, then 1250x750, giving inSampleSize 4, so the
            // decode is about 1250x750 and is later rescaled up to 2048.
            opts.inSampleSize = calculateInSampleSize(width, height, MAX_DIMENSION);
            Bitmap decoded = BitmapFactory.decodeStream(is, null, opts);
            if (decoded == null) {
                throw new RuntimeException("Bitmap decode failed");
            }

            // When subsampled, rescale so the largest side is exactly MAX_DIMENSION
            Bitmap scaled = opts.inSampleSize == 1
                    ? decoded
                    : scaleBitmapToMaxSize(decoded, MAX_DIMENSION);
            // createScaledBitmap can return its input when the size does not change; this check
            // avoids recycling the bitmap still in use.
            if (scaled != decoded) {
                decoded.recycle();
            }

            // Draw scaled bitmap onto white background
            Bitmap output = Bitmap.createBitmap(
                    scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(output);
            canvas.drawColor(Color.WHITE);
// Safe draw...

            boolean drawn = true;
            try {
                // Same fallback as the API 28 path: if drawing is refused, an ARGB_8888 copy is
                // drawn instead.
                canvas.drawBitmap(scaled, 0f, 0f, null);
            } catch (IllegalArgumentException e) {
                drawn = false;
            }
            if (!drawn) {
                // 回退到软件位图
                scaled = scaled.copy(Bitmap.Config.ARGB_8888, false);
                canvas.drawBitmap(scaled, 0f, 0f, null);
            }
            scaled.recycle();

            // Write JPEG to cache folder
            ensureDirectoryExists(cacheFolder);
            String fileName = "local_" + UUID.randomUUID().toString();
            File outFile = new File(cacheFolder, fileName);
            try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(outFile))) {
                output.compress(
                        Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos
                );
            }
            catch(FileNotFoundException ex)
            {
                LogToFeishu("上传聊天图片_convertImageToJpegWithWhiteBg失败_" + ex.getMessage());
                Log.e(TAG, ex.getMessage(), ex);
                return null;
            }

            // The reported size is that of the written bitmap, at most 2048 on the longest side
            // for this path.
            result = new ProcessResult(
                    fileName, output.getWidth(), output.getHeight()
            );
            // 最终回收输出位图，避免堆积
            output.recycle();
        }

        return result;
    }

    /**
     * Computes the smallest power-of-two inSampleSize so that decoded bitmap dimensions
     * do not exceed maxSize.
     */
    public static int calculateInSampleSize(
            int srcWidth, int srcHeight, int maxSize
    ) {
        // A zero side means there is no usable size, so no subsampling is done.
        if (srcWidth == 0 || srcHeight == 0) return 1;
        int inSampleSize = 1;
        int w = srcWidth, h = srcHeight;
        // Halves until both sides fit. Example: 4096x3000 becomes 2048x1500 after one step, so 2
        // is returned; 2048x2048 needs no step and returns 1.
        while (h > maxSize || w > maxSize) {
            inSampleSize *= 2;
            w /= 2;
            h /= 2;
        }
        return inSampleSize;
    }

    /**
     * Scales bitmap so its largest dimension equals maxSize, maintaining aspect ratio.
     */
    private static Bitmap scaleBitmapToMaxSize(Bitmap src, int maxSize) {
        int w = src.getWidth(), h = src.getHeight();
        // The smaller ratio fits both sides in the square cap. Example: 1250x750 gives min(1.6384,
        // 2.7307) = 1.6384, so 2048x1229 after rounding; it upscales as well as downscales.
        float scale = Math.min((float) maxSize / w, (float) maxSize / h);
        int tw = Math.round(w * scale), th = Math.round(h * scale);
        return Bitmap.createScaledBitmap(src, tw, th, true);
    }

    /**
     * The host must forward permission callbacks here. Only the storage request code is handled
     * and only the first grant result is checked; a denial or an empty result array sends the
     * empty payload.
     */
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        if (requestCode == CHAT_IMAGE_CODE.WRITE_EXTERNAL_STORAGE_REQUEST.getCode())
        {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Re-enters with the permission now held, so the album opens on this pass.
                showPicturePicker2(temp_cacheFolder);
                return ;
            }
            Log.d(TAG, "OnPickChatImagePermission deny");
            SendResult();
        }
    }
    /**
     * Only the album request code is handled. A result other than RESULT_OK, such as a cancelled
     * picker, sends the empty payload; RESULT_OK with any other code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LogToFeishu("ChatImg_Step6d_onActivityResult_reqCode=" + requestCode + "_resultCode=" + resultCode + "_hasData=" + (data != null));
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == CHAT_IMAGE_CODE.OPEN_ALBUM_PICK_PICTURE.getCode())
            {
                Uri selectedImage = null;
                if (useChatImageAlbumCompat())
                {
                    selectedImage = data != null ? data.getData() : null;
                    // Compat mode also accepts a picker that returns its selection only in
                    // ClipData, taking the first item.
                    if (selectedImage == null && data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0)
                    {
                        selectedImage = data.getClipData().getItemAt(0).getUri();
                        if (selectedImage != null)
                        {
                            LogToFeishu("ChatImg_Step6e_uriFromClipData");
                        }
                    }
                }
                else
                {
                    selectedImage = data != null ? data.getData() : null;
                }
                Log.d(TAG,"OnPickChatImageAlbumResult "+selectedImage);
                if (selectedImage != null)
                {
                    LogToFeishu("ChatImg_Step6e_startProcess_uri=" + selectedImage.toString());
                    startImagePickPostProcess(selectedImage);
                }
                else
                {
                    LogToFeishu("ChatImg_Step6e_uriNull");
                    SendResult();
                }
            }
        }
        else if (requestCode == CHAT_IMAGE_CODE.OPEN_ALBUM_PICK_PICTURE.getCode())
        {
            LogToFeishu("ChatImg_Step6d_notOK_resultCode=" + resultCode);
            SendResult();
        }
    }

    /**
     * mkdirs also creates missing parents; an existing non-directory or a failed create throws
     * IOException, which ends the conversion.
     */
    public static void ensureDirectoryExists(String path) throws IOException {
        File dir = new File(path);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException(path + " exists but is not a directory");
            }
        } else {
            if (!dir.mkdirs()) {
                throw new IOException("Failed to create directory " + path);
            }
        }
    }
    /**
     * Immutable result of a conversion: the file name inside cacheFolder and the pixel size of the
     * written JPEG.
     */
    public static class ProcessResult
    {
        public final String filePath;
        public final int width;
        public final int height;

        public ProcessResult(String filePath, int width, int height) {
            this.filePath = filePath;
            this.width = width;
            this.height = height;
        }

        /**
         * Numeric string keys "1", "2" and "3" carry the name, width and height in that order.
         */
        public String ToGameString() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("1", filePath);
            object.put("2", width);
            object.put("3", height);
            return object.toString();
        }
    }

    /**
     * Every reply to the game goes out on the "getChatImgUrl" channel: a result JSON, a reason
     * JSON or an empty string.
     */
    public void SendResult(String format)
    {
        SdkManager.getInstance().SendDataToGame("getChatImgUrl",format);
    }

    /**
     * Wraps the reason as {"reason": ...}; if building the JSON fails, the plain empty payload is
     * sent so the game still gets an answer.
     */
    private void SendResultWithReason(String reason)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("reason", reason);
            SendResult(object.toString());
        }
        catch(JSONException ex)
        {
            SendResult();
        }
    }

    /**
     * Returns null when there is no activity or when it is finishing or destroyed, so compat paths
     * do not start activities or request permissions on a dead screen.
     */
    @Nullable
    private Activity getValidActivity()
    {
        if (mActivity == null)
        {
            return null;
        }
        if (mActivity.isFinishing())
        {
            return null;
        }
        if (mActivity.isDestroyed())
        {
            return null;
        }
        return mActivity;
    }

    /**
     * The same empty payload is used for cancel, denial and processing errors, so these cannot be
     * told apart from it.
     */
    public void SendResult()
    {
        SdkManager.getInstance().SendDataToGame("getChatImgUrl","");
    }

    /**
     * Posts the event through SdkManager with a fixed prefix on the UI thread; messages are
     * dropped silently while mActivity is null, for example before init.
     */
    public void LogToFeishu(String msg)
    {
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    SdkManager.getInstance().PostEvent("图片上传_"+msg);
                }
            });
        }

    }
}
