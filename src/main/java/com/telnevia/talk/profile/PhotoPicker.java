/*
 * Gets an image from the camera or the system picker, optionally passes it through the system crop
 * activity, and leaves the result at photoFile. setPhotoFile must be called first, because it
 * derives tempFile, the file each launched activity writes into. onActivityResult renames tempFile
 * onto photoFile once something arrives there. showMenu opens a bottom popup whose buttons call
 * takeCamera or pickAlbum, or ask the host to delete. The host forwards its activity results to
 * onActivityResult, which may chain a capture or album pick into a crop and reports through its
 * return value whether the final image is ready.
 */
package com.telnevia.talk.profile;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.frame.ActivityHost;
import app.frame.Closeables;

import com.dashe.tallkk.R;

import java.io.File;

public class PhotoPicker implements View.OnClickListener, Closeables {
    public static final int REQUEST_CAPTURE = 100;
    public static final int REQUEST_PICK   = 101;
    public static final int REQUEST_CROP   = 102;
    public static final int REQUEST_DELETE = 103;
    public static final int REQUEST_ALBUM  = 104;

    public static final String PHOTO_FILE_NAME = "photo.jpg";

    /**
     * Final destination of the image; set through setPhotoFile.
     */
    public File photoFile;
    /**
     * photoFile's path plus ".1", e.g. /x/photo.jpg gives /x/photo.jpg.1. The camera, the older
     * picker and the cropper all write here, and moveTempToPhoto then renames it onto photoFile.
     */
    public File tempFile;

    private ActivityHost host;
    /**
     * When false, a captured photo is kept as taken instead of being sent to the cropper.
     */
    private boolean cropEnabled = true;
    /**
     * Only consulted by pickAlbum's path for SDK 19 and lower, where 0 asks for a square crop at
     * the output size.
     */
    public int cropType = 0;

    /**
     * Crop output size in pixels, used by cropPhoto and by the older picker path.
     */
    private int outputWidth = 480;
    private int outputHeight = 480;

    public PopupWindow menuPopup;

    public PhotoPicker(ActivityHost hostActivity) {
        this.host = hostActivity;
    }

    public PhotoPicker setCropType(int cropType) {
        this.cropType = cropType;
        return this;
    }

    public PhotoPicker setCropEnabled(boolean enabled) {
        this.cropEnabled = enabled;
        return this;
    }

    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    /**
     * 设置图片保存路径，这是最终目标
     */
    public void setPhotoFile(File photoFile) {
        this.photoFile = photoFile;

        // 带了后缀.1的文件作为缓存，用于暂存拍照或裁剪后的图片文件
        if (photoFile == null) {
            // A null photo file also clears the temp file, which makes moveTempToPhoto return
            // false for every result.
            this.tempFile = null;
        } else {
            this.tempFile = new File(photoFile.getAbsolutePath() + ".1");

            // 目录不存在则创建
            final File dir = photoFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    public void deletePhoto() {
        if (photoFile != null && photoFile.exists()) {
            photoFile.delete();
        }
    }


    /**
     * Returns false when either file is unset or nothing was written to the temp file. An existing
     * photoFile is deleted first so the rename can take its place.
     */
    private boolean moveTempToPhoto() {
        if (tempFile != null && photoFile != null && tempFile.exists()) {
            try {
                if (photoFile.exists()) photoFile.delete();
                tempFile.renameTo(photoFile);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns 0 when photoFile now holds the final image. Returns 1 when the request was handled
     * but the image is not final yet, because a crop was launched, nothing was written or no album
     * path was found. Returns 2 for request codes this class did not send. Success is judged by
     * whether the temp file exists, not by resultCode.
     */
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAPTURE:
                // With cropping on, the moved photo goes on to the cropper, whose result comes
                // back as REQUEST_CROP; with cropping off, the break leads to 0.
                if (moveTempToPhoto()) {
                    if (!cropEnabled) {
                        break;
                    }
                    cropPhoto(Uri.fromFile(photoFile));
                }
                return 1;

            case REQUEST_PICK:
                if (!moveTempToPhoto()) {
                    return 1;
                }
                break;

            case REQUEST_CROP:
                if (!moveTempToPhoto()) {
                    return 1;
                }
                break;

            case REQUEST_ALBUM:  // 相册
                // The document picker returns a content Uri, so it is first turned into a file
                // path. Without a photo file, data or a resolvable path, nothing more happens.
                if (photoFile != null && data != null) {
                    ContentResolver resolve = host.getActivity().getContentResolver();
                    String path = resolvePath(resolve, data.getData());
                    if (!TextUtils.isEmpty(path)) {
                        cropPhoto(Uri.fromFile(new File(path)));
                        return 1;
                    }
                    return 1;
                }
                return 1;
            default:
                return 2;
        }
        return 0;
    }

    /**
     * Deletes any leftover temp file first, so a temp file present after the camera returns means
     * a new capture. Requires setPhotoFile beforehand, since the camera is told to write to
     * tempFile.
     */
    public void takeCamera() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        host.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /**
     * 打开相册
     */
    @SuppressLint("InlinedApi")
    public void pickAlbum() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }

        int requestCode = REQUEST_PICK;
        Intent intent = new Intent();
        // Above SDK 19 the document picker is used, and its result goes through REQUEST_ALBUM,
        // path resolution and cropPhoto. Otherwise the gallery picker crops the image itself and
        // writes into tempFile, so its REQUEST_PICK result only needs the move.
        if (android.os.Build.VERSION.SDK_INT > 19) {
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            requestCode = REQUEST_ALBUM;
        } else {
            intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            intent.putExtra("crop", "true");
            intent.setAction(Intent.ACTION_PICK);

            if (cropType == 0) {
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", outputWidth);
                intent.putExtra("outputY", outputHeight);
            }
        }

        host.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开裁剪
     */
    private void cropPhoto(Uri uri) {
        if (tempFile != null && tempFile.exists()) {  // 暂存文件存在则先删除
            tempFile.delete();
        }

        // Crop output always goes to tempFile as JPEG, with a 1:1 aspect and the configured size,
        // whatever cropType is. return-data false means the image comes back through the file, not
        // the Intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");



            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", outputWidth);
            intent.putExtra("outputY", outputHeight);

        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        host.startActivityForResult(intent, REQUEST_CROP);
    }

    //--------------------------------------------------------------------------------------------

    private static String queryDataColumn(Cursor cursor, String[] columns) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Reads the first row's column named by columns[0] and accepts it only if that
                // file exists; the cursor is closed on every path.
                return validPath(cursor.getString(cursor.getColumnIndex(columns[0])));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            org.solnedex.FileUtil.closeQuietly(cursor);
        }
        return null;
    }

    /** Returns the path if the file exists, otherwise null */
    private static String validPath(String path) {
        try {
            return !TextUtils.isEmpty(path) && new File(path).exists() ? path : null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据返回的图片数据的路径 从系统图库（多个路径查找资源）获取图片路径
     */
    private static String resolvePath(ContentResolver resolve, Uri uri) {
        String path = null;
        if (uri != null) {

            // 查询列名
            String[] columus = {MediaStore.Images.Media.DATA};

            try {
                // First attempt: a document id of the form type:id, e.g. "image:42", is split, and
                // the part after the colon is looked up as a MediaStore _ID on external storage. A
                // non-document Uri throws here and falls through to the next attempt.
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                if (split != null && split.length > 1) {
                    String imagePath = split[1];
                    String selection = MediaStore.Images.Media._ID + "=?";
                    String[] selectionArgs = {imagePath};
                    Cursor cursor = resolve.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            columus, selection, selectionArgs, null);
                    path = queryDataColumn(cursor, columus);

                    if (path != null) return path;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // Second attempt: query the Uri itself for the DATA column.
                Cursor c = resolve.query(uri, columus, null, null, null);
                path = queryDataColumn(c, columus);
                if (path != null) return path;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Last resort: use the Uri's own path if a file exists there; otherwise the result is
            // null.
            path = validPath(uri.getPath());
        }
        return path;
    }


    /* 弹出拍照/相册选择菜单，全屏显示 */
    public void showMenu(boolean showDelete, View parent) {
        // The delete row and its divider are shown only when showDelete is true.
        View view = View.inflate(host.getActivity(), R.layout.pop_photo_menu, null);
        if (showDelete) {
            Closeables.ViewHelper.setVisibility(view, R.id.tv_delete, View.VISIBLE);
            Closeables.ViewHelper.setVisibility(view, R.id.line, View.VISIBLE);
            Closeables.ViewHelper.setClickListener(view, R.id.tv_delete, this);
        }
        Closeables.ViewHelper.setClickListener(view, R.id.tv_camera, this);
        Closeables.ViewHelper.setClickListener(view, R.id.tv_album, this);
        Closeables.ViewHelper.setClickListener(view, R.id.mRlMenu, this);
        Closeables.ViewHelper.setClickListener(view, R.id.bt_cancle, this);
        view.startAnimation(AnimationUtils.loadAnimation(host.getActivity(),
                R.anim.fade_in_yiyue));

        LinearLayout mLayoutPopup = (LinearLayout) view.findViewById(R.id.ll_popup);
        mLayoutPopup.startAnimation(AnimationUtils.loadAnimation(host.getActivity(),
                R.anim.push_bottom_in_yiyue));

        // The popup is created once and reused, and each call swaps in a freshly inflated menu
        // view. The full-screen size with bottom gravity lets the menu layout place its panel at
        // the bottom.
        if (menuPopup == null) {
            menuPopup = new PopupWindow(host.getActivity());
            menuPopup.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            menuPopup.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
            menuPopup.setBackgroundDrawable(new BitmapDrawable());
            menuPopup.setFocusable(true);
            menuPopup.setOutsideTouchable(true);
        }
        menuPopup.setContentView(view);
        menuPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        menuPopup.update();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_camera: // 打开相机
                takeCamera();
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                break;
            case R.id.mRlMenu: // 隐藏popup
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                break;
            case R.id.bt_cancle: // 隐藏popup
                if (menuPopup != null && menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                break;
            case R.id.tv_album: // 打开图库
                pickAlbum();
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                break;

            case R.id.tv_delete: // 删除图片
                // Deletion is left to the host, which receives REQUEST_DELETE; this class does not
                // remove the file here.
                host.sendMessage(REQUEST_DELETE, 0, null, 0);
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                break;
        }
    }
}
