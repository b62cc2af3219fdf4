/*
 * Turns the plan maps from a sync into ADInfo rows and fetches their files. Plans already known by
 * plan id are skipped. Each new plan is saved before any download starts, and on success it is
 * updated with its local path and, for a video, its real length. One counter shared by all the
 * download callbacks tracks how many remain, so message 12 reaches the handler exactly once: after
 * the last download ends, or at once when nothing is new.
 */
package com.fenranex.carousel.download;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.ADInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads the creatives of the ad plans that are not downloaded yet.
 */
public class DownImageUtil {
    private final Context context;

    public DownImageUtil(Context context) {
        this.context = context;
    }

    /**
     * Stores each new plan with status "1", downloads its image (creative type 0) or video (1) and
     * marks it downloaded. Message 12 goes to the handler once every download has ended.
     */
    public void onDownLoad(List<HashMap<String, Object>> plans, final Handler handler) {
        List<ADInfo> pending = new ArrayList<>();
        for (HashMap<String, Object> plan : plans) {
            // Values are read as text through + "", so a missing key becomes "null" and parseInt
            // throws NumberFormatException; that exception leaves the method before any download
            // starts.
            int planId = Integer.parseInt(plan.get("planId") + "");
            if (MyApplication.getInstance().findByPlanID(planId)) {
                continue;
            }
            ADInfo adInfo = new ADInfo();
            adInfo.setPlanId(planId);
            adInfo.setFile_name(plan.get("fileName") + "");
            adInfo.setCreativeType(Integer.parseInt(plan.get("creativeType") + ""));
            adInfo.setCreativeUrl(plan.get("creativeUrl") + "");
            adInfo.setPlay_time(Long.parseLong(plan.get("playTime") + ""));
            adInfo.setStartTime(Long.parseLong(plan.get("startTime") + ""));
            adInfo.setEndTime(Long.parseLong(plan.get("endTime") + ""));
            adInfo.setHasIncome(Integer.parseInt(plan.get("hasIncome") + ""));
            adInfo.setDisableStatus(Integer.parseInt(plan.get("disableStatus") + ""));
            adInfo.setMediaLevelId(Integer.parseInt(plan.get("mediaLevelId") + ""));
            adInfo.setStatus(ADInfo.FILE_STATUS_NOT_DOWNLOAD);
            // The row is stored before its file exists. A failed download leaves it with the
            // not-downloaded status set just above.
            MyApplication.getInstance().saveAD(adInfo);
            pending.add(adInfo);
        }
        if (pending.isEmpty()) {
            handler.sendEmptyMessage(12);
            return;
        }
        // Shared by every callback and atomic because downloads may end on different threads.
        // Example: 3 pending downloads start the counter at 3, each success or failure takes one
        // off, and only the call that reaches 0 sends 12, so a failed download still lets the
        // round end.
        final AtomicInteger running = new AtomicInteger(pending.size());
        for (final ADInfo adInfo : pending) {
            ImageDownLoadCallBack callBack = new ImageDownLoadCallBack() {
                @Override
                public void onDownLoadSuccess(File file) {
                    adInfo.setStatus(ADInfo.FILE_STATUS_DOWNLOAD);
                    adInfo.setLocal_url(file.getAbsolutePath());
                    if (adInfo.getCreativeType() == 1) {
                        // For a video, the stored play time becomes the file's measured length;
                        // for example, 8000 ms read from its metadata replaces the plan's 4000.
                        adInfo.setPlay_time(videoLength(file, adInfo.getPlay_time()));
                    }
                    MyApplication.getInstance().updateAd(adInfo);
                    ended();
                }

                @Override
                public void onDownLoadFailed() {
                    ended();
                }

                private void ended() {
                    if (running.decrementAndGet() == 0) {
                        handler.sendEmptyMessage(12);
                    }
                }
            };
            // The plan's creative URL is relative, so BasePicUrl must already hold the base from
            // the settings.
            String url = MyApplication.BasePicUrl + adInfo.getCreativeUrl();
            String planId = "" + adInfo.getPlanId();
            if (adInfo.getCreativeType() == 1) {
                new DownLoadMovieService(context, handler, planId, url, callBack).call();
            } else {
                new DownLoadImageService(context, handler, planId, url, callBack).call();
            }
        }
    }

    /**
     * The video's length in milliseconds, or the plan's play time when it cannot be read.
     */
    private static long videoLength(File file, long playTime) {
        // The duration comes back as text in milliseconds. A missing value, an unreadable file or
        // text that is not a number all fall back to the plan's time. release has its own try, so
        // an error there cannot replace the value being returned.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? playTime : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return playTime;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
