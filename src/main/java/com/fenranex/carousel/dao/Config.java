/*
 * Maps one row of t_config through xUtils column annotations; SaveDeviceMessageInfo writes and
 * reads it under system id 1.
 */
package com.fenranex.carousel.dao;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The device's settings row, one per system id; ConfigDao looks it up by system_id.
 */
@Table(name = "t_config")
public class Config implements Serializable {

    /**
     * Key column with no accessor, so code outside this class touches only the system id and the
     * device code.
     */
    @Column(name = "id", isId = true)
    int id;

    @Column(name = "system_id")
    private int systemId;

    @Column(name = "device_code")
    private String deviceCode;

    public int getSystemId() {
        return systemId;
    }

    public void setSystemId(int systemId) {
        this.systemId = systemId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
