/*
 * Persistent row for one ad plan in the xUtils table t_ad. It holds the creative's remote and
 * local location, its download and disable flags, its play window and its counters. AdDao reads
 * and writes these rows. It filters on status, disable_status, the start and end times and the
 * plan id range, sorts platform ads by has_income, and changes only status, local path and play
 * time through its update method.
 */
package com.fenranex.carousel.dao;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "t_ad")
public class ADInfo implements Serializable {

    /**
     * Value stored in status before the creative file has been downloaded; these rows are left out
     * of every playlist query in AdDao.
     */
    public static final String FILE_STATUS_NOT_DOWNLOAD = "1";
    /**
     * Value stored in status once the file is on disk; AdDao's findAll, findByPlanID and its
     * deletion queries all require it.
     */
    public static final String FILE_STATUS_DOWNLOAD = "2";

    @Column(name = "id", isId = true)
    int id;

    /**
     * AdDao treats plan ids up to 50000000 as advertiser ads and ids above 50000000 as platform
     * ads.
     */
    @Column(name = "plan_id")
    private int planId;

    @Column(name = "file_name")
    private String file_name;

    @Column(name = "creative_type")
    private int creativeType;

    @Column(name = "creative_url")
    private String creativeUrl;

    /**
     * Path of the downloaded file; AdDao deletes the file at this path when it removes the row.
     */
    @Column(name = "local_url")
    private String local_url;

    @Column(name = "status")
    private String status; //1未下载  2已下载

    /**
     * AdDao.update overwrites this only when the stored creativeType is 1.
     */
    @Column(name = "play_time")
    private long play_time;

    /**
     * Compared with System.currentTimeMillis(), so it is epoch milliseconds; an ad plays only
     * while startTime is before now and endTime is after now, both strict.
     */
    @Column(name = "start_time")
    private long startTime;

    @Column(name = "end_time")
    private long endTime;

    @Column(name = "delivery_times")
    private int deliveryTimes;

    /**
     * Platform ads are listed in ascending order of this value when filling the playlist.
     */
    @Column(name = "has_income")
    private int hasIncome;

    @Column(name = "disable_status")
    private int disableStatus = 0; // 0启用  1停用

    /**
     * A downloaded platform ad whose value differs from the application's current media level is
     * deleted by deleteAllSource; the version 6 migration sets it to 4 on existing rows.
     */
    @Column(name = "media_level_id")
    private int mediaLevelId = 0;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPlanId() {
        return planId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public String getCreativeUrl() {
        return creativeUrl;
    }

    public void setCreativeUrl(String creativeUrl) {
        this.creativeUrl = creativeUrl;
    }

    public int getCreativeType() {
        return creativeType;
    }

    public void setCreativeType(int creativeType) {
        this.creativeType = creativeType;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getLocal_url() {
        return local_url;
    }

    public void setLocal_url(String local_url) {
        this.local_url = local_url;
    }

    public long getPlay_time() {
        return play_time;
    }

    public void setPlay_time(long play_time) {
        this.play_time = play_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getDeliveryTimes() {
        return deliveryTimes;
    }

    public void setDeliveryTimes(int deliveryTimes) {
        this.deliveryTimes = deliveryTimes;
    }

    public int getHasIncome() {
        return hasIncome;
    }

    public void setHasIncome(int hasIncome) {
        this.hasIncome = hasIncome;
    }

    public int getDisableStatus() {
        return disableStatus;
    }

    public void setDisableStatus(int disableStatus) {
        this.disableStatus = disableStatus;
    }

    public int getMediaLevelId() {
        return mediaLevelId;
    }

    public void setMediaLevelId(int mediaLevelId) {
        this.mediaLevelId = mediaLevelId;
    }
}
