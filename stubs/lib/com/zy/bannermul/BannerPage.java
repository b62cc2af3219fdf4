/*
 * Stand-in for the banner library, which no package registry serves: one page of a Banner.
 */
package com.zy.bannermul;

public class BannerPage {
    public String url;
    public int time = 5000;

    public BannerPage(String url) {
        this.url = url;
    }

    public BannerPage(String url, int time) {
        this.url = url;
        this.time = time;
    }
}
