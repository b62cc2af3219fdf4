package com.fenranex.carousel.utils;

import com.common.internet.FastHttp;
import com.fenranex.carousel.dao.ADPlayRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

public class HttpUtil {

    /**
     * Posts the play records as a JSON array and returns the answer's text, or "" on failure.
     * Blocks, so it is called on a worker thread.
     */
    public static String getJsonData(List<ADPlayRecord> records, String url) {
        try {
            JSONArray array = new JSONArray();
            for (ADPlayRecord record : records) {
                array.put(new JSONObject()
                        .put("planId", record.getPlanId())
                        .put("deviceCode", record.getDeviceCode())
                        .put("deliveryDate", record.getDeliveryDate())
                        .put("deliveryTimes", record.getDeliveryTimes()));
            }
            return FastHttp.request(url, "POST", "application/json", array.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
