/*
 * Downloads one image through Glide on a new thread and reports the outcome for a single plan id.
 * It also posts a separate downloaded notice for that plan to the server. call() only starts the
 * thread and returns null, so callers get the result from the handler message and the callback,
 * not from a Future. downloaded_notice is independent of call() and is never invoked from it.
 */
package com.fenranex.carousel.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.JsonUtil;
import com.common.internet.ResponseEntity;
import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.utils.Constant;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * 图片下载工具
 */
public class DownLoadImageService implements Callable {
    private String url;
    private String planId;
    private Handler handler;
    private ImageDownLoadCallBack callBack;
    private Context context;
    /**
     * @param context
     * @param handler  下载成功后接收 what=5 消息
     * @param planId
     * @param url      图片路径
     * @param callBack
     */
    public DownLoadImageService(Context context, Handler handler, String planId, String url, ImageDownLoadCallBack callBack) {
        this.url = url;
        this.planId = planId;
        this.handler = handler;
        this.callBack = callBack;
        this.context = context;
    }

    @Override
    public Object call() {
        // Each call starts its own thread because Glide's get() below blocks until the file is
        // ready.
        new Thread() {
            @Override
            public void run() {
                File result = null;
                try {
                    // This is a download-only request at original size, so result is the file
                    // Glide stored on disk, not a decoded bitmap. get() either waits for it or
                    // throws.
                    result = Glide.with(context)
                            .load(url)
                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .get();
                } catch (Exception e) {
                    // Failures are logged remotely at level 1, tagged with planId and this class
                    // name, and then fall through to the failure callback in finally.
                    MyApplication.sendDeviceLog(1,"planId="+planId+"==DownLoadImageService=="+e.toString());
                    e.printStackTrace();
                } finally {
                    System.out.println("result:finally!");
                    // The branch depends only on result, so any exception leaves it null and takes
                    // the failure path.
                    if (result != null) {
                        System.out.println("result:onDownLoadSuccess!");
                        // The what=5 message with planId as obj is queued before onDownLoadSuccess
                        // runs, so the handler may see it before the callback finishes.
                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = planId;
                        handler.sendMessage(msg);
                        callBack.onDownLoadSuccess(result);
                    } else {
                        System.out.println("result:onDownLoadFailed!");
                        callBack.onDownLoadFailed();
                    }
                }
            }
        }.start();
        return null;
    }

    /**
     * Tells the server that planId has been downloaded. Nothing is returned: the outcome shows up
     * only as a log line on success or as a long Toast otherwise.
     */
    public void downloaded_notice() {
        HashMap<String, String> parmas = new HashMap<String, String>();
        parmas.put("planId", planId);
        try {
            FastHttp.ajax(Constant.DOWNLOADED_NOTICE, "", parmas, new AjaxCallBack() {
                public boolean stop() {
                    return false;
                }
                public void callBack(ResponseEntity t) {
                    switch (t.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(t.getContentAsString(), context);
                            // Concatenating with an empty string turns a missing key into the text
                            // "null", so a reply without message goes to the Toast branch.
                            String message = "" + http_data.get("message");
                            if("success".equals(message)){
                                Log.e("--ddk--notice->","planId="+planId);
                            }else{
                                // Shows the server's msg field, which likewise reads "null" when
                                // it is absent.
                                Toast.makeText(context, "" + http_data.get("msg"), Toast.LENGTH_LONG).show();
                            }
                            break;
                        default:
                            // Any status other than SUCCESS gets the same generic network-failure
                            // text as an exception thrown by the request below.
                            Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
        }
    }
}
