/*
 * Persistent per-day play counter for one ad plan in the xUtils table t_record, written by
 * PlayRecordDao. Each record ties a plan id and device code to a delivery date string and a
 * running play count, which is reported and then reduced.
 */
package com.fenranex.carousel.dao;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "t_record")
public class ADPlayRecord implements Serializable {

    @Column(name = "id", isId = true)
    int id;

    @Column(name = "plan_id")
    private int planId;

    /**
     * Holds the Tools.getDate() string of the day the plays happened; PlayRecordDao matches
     * records to today by string equality on this value.
     */
    @Column(name = "delivery_date")
    private String deliveryDate;

    /**
     * Incremented by countAdd and lowered by countReset by the plays sent.
     */
    @Column(name = "delivery_times")
    private int deliveryTimes;

    /**
     * Filled from MyApplication's CODE when countAdd creates the record.
     */
    @Column(name = "device_code")
    private String deviceCode;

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

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getDeliveryTimes() {
        return deliveryTimes;
    }

    public void setDeliveryTimes(int deliveryTimes) {
        this.deliveryTimes = deliveryTimes;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
