/*
 * Stand-in for the banner library, which no package registry serves: only the members the app
 * calls. It shows each page's image file for the page's time in milliseconds, in a loop.
 */
package com.zy.bannermul;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

public class Banner extends FrameLayout {
    private final ImageView image;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<BannerPage> pages;
    private int current;
    private boolean slide;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            show(current + 1);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlide(boolean slide) {
        this.slide = slide;
    }

    public void setDataPlay(List<BannerPage> pages, int start) {
        this.pages = pages;
        show(start);
    }

    private void show(int position) {
        handler.removeCallbacks(next);
        if (pages == null || pages.isEmpty()) {
            return;
        }
        current = position % pages.size();
        BannerPage page = pages.get(current);
        image.setImageBitmap(BitmapFactory.decodeFile(page.url));
        image.setContentDescription(page.url);
        if (slide) {
            Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            in.setDuration(300);
            image.startAnimation(in);
        }
        handler.postDelayed(next, page.time);
    }

    public void destroy() {
        handler.removeCallbacks(next);
    }
}
