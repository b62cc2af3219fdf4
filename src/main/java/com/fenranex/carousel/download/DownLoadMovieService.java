/*
 * Downloads one video over HttpURLConnection on a new thread and saves it under the app's images
 * directory, named after the last segment of the URL. It then asks the media scanner to index the
 * file and reports the outcome for a plan id. call() starts the thread and returns null at once.
 * The result arrives either as a what=5 handler message followed by the success callback, or as
 * the failure callback.
 */
package com.fenranex.carousel.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenranex.carousel.application.MyApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * 视频下载工具
 */
public class DownLoadMovieService implements Callable {
    private String url;
    private String planId;
    private Handler handler;
    private ImageDownLoadCallBack callBack;
    private Context context;

    /**
     * @param context
     * @param handler  下载成功后接收 what=5 消息
     * @param planId
     * @param url      视频路径
     * @param callBack
     */
    public DownLoadMovieService(Context context, Handler handler, String planId, String url, ImageDownLoadCallBack callBack) {
        this.url = url;
        this.planId = planId;
        this.handler = handler;
        this.callBack = callBack;
        this.context = context;
    }

    @Override
    public Object call() {
        // The blocking network read must not run on the calling thread, so each call starts one
        // new thread.
        new Thread() {
            @Override
            public void run() {
                File result = null;
                try {
                    // getFileFromServer catches its own exceptions and returns null, so a failed
                    // download usually reaches finally with result null rather than going through
                    // the catch here.
                    result = getFileFromServer(url);
                    // 最后通知图库更新
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result)));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only exceptions that escape this block, such as one from sendBroadcast, are
                    // written to the device log at level 1.
                    MyApplication.sendDeviceLog(1, "planId=" + planId + "==DownLoadMovieService==" + e.toString());
                    Log.e("--ddk--MovieService->", "planId=" + e.getMessage());
                } finally {
                    // As in the image service, the handler message is queued before
                    // onDownLoadSuccess, and a null result goes straight to onDownLoadFailed.
                    if (result != null) {
                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = planId;
                        handler.sendMessage(msg);
                        callBack.onDownLoadSuccess(result);
                    } else {
                        callBack.onDownLoadFailed();
                    }
                }
            }
        }.start();
        return null;
    }


    /**
     * Streams the response body into the images directory and returns the file, or null on any
     * exception. The connect timeout is 5000 ms, and so is the wait for each read.
     */
    public File getFileFromServer(String path) {
        File file = null;
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            // Each timeout limits a single connect or a single stalled read, not the whole
            // transfer.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            //是否获取到文件
            InputStream is = conn.getInputStream();

            //创建文件夹
            String imagesDir = DownFileUtils.getImagesDir(context, "Fenranex");
            File dir = new File(imagesDir);
            if (!dir.exists()) {
                // mkdir creates only the last directory level and its return value is ignored, so
                // the parent of imagesDir must already exist.
                dir.mkdir();
            }
            // The file name is the text after the last slash: a/b/clip.mp4 gives clip.mp4. Two
            // URLs that end the same way write to the same file, and opening the stream truncates
            // whatever was there.
            String[] split = path.split("/");
            file = new File(dir, split[split.length-1]);
            fos = new FileOutputStream(file);
            //分段读取数据,解决大文件出现的内存溢出
            BufferedInputStream bis = new BufferedInputStream(is);
            // 每次读取的长度
            byte buf[] = new byte[1024];
            // 记录每次读取的数
            int len = 0;
            //循环读取
            while ((len = bis.read(buf)) != -1) {
                // 将每次读取的数据写出
                fos.write(buf, 0, len);
            }

            // These are closed here on success, while finally closes fos again, which is a no-op,
            // and disconnects.
            fos.close();
            bis.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one partway through the copy, makes the method return null.
            file = null;
        } finally {
            // 失败时也关闭文件和连接
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
            }
            // The disconnect runs on both paths, after the output file has been closed.
            if (conn != null) conn.disconnect();
        }
        return file;
    }
}
