/*
 * Renders views or bitmaps to JPEG files on external storage. viewShot draws a view into a new
 * bitmap, takes a timestamped path from createImagePath when none is given, writes the image at
 * quality 70 and then hands bitmap and path to the callback. saveToSD writes a bitmap under a size
 * limit through the three-argument compressAndGenImage. File names use the current time to the
 * second, so two saves in the same second share a name and the later one overwrites the earlier.
 */
package cn.drabeto.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 保存图片到本地
 */
public class ShotScreenUtil {
    private static final String IMAGE_FILE_NAME_TEMPLATE = "Image%s.jpg";
    private static final String IMAGE_FILE_PATH_TEMPLATE = "%s/%s";
    public interface ShotCallback{
        public void onShotComplete(Bitmap bitmap, String path);
    }

    /**
     * View组件显示的内容对应的Bitmap
     */
    public static void viewShot(View view, String path, ShotCallback callback){

        if(view == null){
            Log.e("view is null","view is null");
            return;
        }

        //创建对应大小的bitmap
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view is laid out again where it is and at its current size before drawing.
        view.layout(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
        view.draw(canvas);
        // An empty path falls back to a new timestamped file. If storage is not mounted, that path
        // is also "", so the write fails with an IOException that is only printed.
        if (TextUtils.isEmpty(path)) {
            path = createImagePath();
        }


        //保存图片
        try {
            compressAndGenImage(bitmap, path);
            Log.d("--->截图保存地址：" + path,"--->截图保存地址：" + path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The callback runs even when saving failed, so the path it receives may name a file that
        // was never written.
        if(callback!=null){
            callback.onShotComplete(bitmap, path);
        }
    }

    /**
     * 保存压缩的图片到 sdcard 中
     * <p>
     * 压缩规则：bitmap大小大于 maxSize ，会压缩 quality，否则，图片质量 (quality) 默认是 100
     *
     * @return 图片地址
     */
    public static String saveToSD(Bitmap bmp, int maxSize) {

        // Returns the file path, or "" for a null bitmap, unmounted storage or a failed write. The
        // bitmap is always recycled once writing is attempted, so the caller must not use it afterwards.
        String filePath = "";
        if (bmp == null) {
            return filePath;
        }

        //判断是否可以对SDcard进行写操作
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //获取手机当前的时间
            // 以当前时间作为文件名中的标记
            long millis = System.currentTimeMillis();
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(millis));
            String fileName = String.format(IMAGE_FILE_NAME_TEMPLATE, time);
            filePath = String.format(IMAGE_FILE_PATH_TEMPLATE, Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
            //根据文件路径创建出文件
            File file = new File(filePath);
            //判断改文件是否存在
            if (!file.exists()) {
                try {
                    //不存在，创建文件
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                compressAndGenImage(bmp, filePath, maxSize);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                filePath = "";
            } catch (IOException e) {
                e.printStackTrace();
                filePath = "";
            } finally {
                bmp.recycle();
            }
            return filePath;
        }
        return "";
    }

    public static String createImagePath() {

        // Returns "" unless storage is mounted writable; unlike GetSdcardRootPath, read-only media
        // is rejected here.
        String filePath = "";

        //判断是否可以对SDcard进行写操作
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            //获取手机当前的时间
            // 以当前时间作为文件名中的标记
            long millis = System.currentTimeMillis();
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(millis));
            String fileName = String.format(IMAGE_FILE_NAME_TEMPLATE, time);
            filePath = String.format(IMAGE_FILE_PATH_TEMPLATE, Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
            //根据文件路径创建出文件
            File file = new File(filePath);
            //判断改文件是否存在
            if (!file.exists()) {
                try {
                    //不存在，创建文件
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return filePath;
        }
        return filePath;
    }

    public static void compressAndGenImage(Bitmap image, String outPath, int maxSize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 不压缩
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // 循环判断如果压缩后图片是否大于size kb,大于继续压缩（质量最低到0）
        if (maxSize != 0) {
            int quality = 100;
            // Size is measured in whole kilobytes by integer division, e.g. 205,000 bytes counts
            // as 200 KB and already meets a maxSize of 200. Quality drops by 10 per pass, so at
            // most ten re-encodes run, and the quality-0 result is kept even if it is still too
            // large.
            while (baos.toByteArray().length / 1024 > maxSize && quality > 0) {
                baos.reset();//重置baos即清空baos
                quality -= 10;//每次都减少10
                // 这里压缩quality%，把压缩后的数据存放到baos中
                image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
        }
        // 保存图片
        FileOutputStream fos = new FileOutputStream(outPath);
        try {
            // 将压缩的文件保存到指定的文件名
            fos.write(baos.toByteArray());
            fos.flush();
        } finally {
            // The stream is closed even when the write throws, and the exception still reaches the
            // caller.
            fos.close();
        }
    }
    public static void compressAndGenImage(Bitmap image, String outPath) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 按70的质量压缩
        image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        // 保存图片
        FileOutputStream fos = new FileOutputStream(outPath);
        try {
            // 将压缩的文件保存到指定的文件名
            fos.write(baos.toByteArray());
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
