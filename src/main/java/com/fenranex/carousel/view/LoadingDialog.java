/*
 * Builds a centered waiting dialog: the static factory inflates the wait layout, optionally sets
 * its message, and disables dismissal by touch or back key, so callers must dismiss it themselves.
 */
package com.fenranex.carousel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenranex.carousel.R;

/**
 * 自定义dialog--屏幕中间显示的对话框
 *
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }
    public static LoadingDialog createLoadingDialog(Context context, CharSequence msg) {
        View v = View.inflate(context, R.layout.dialog_wait, null);// 得到加载view
        // A null or empty msg leaves whatever text the layout already has.
        if (!TextUtils.isEmpty(msg)) {
            ((TextView) v.findViewById(R.id.progress)).setText(msg);
        }
        LoadingDialog loadingDialog = new LoadingDialog(context);// 创建dialog
        // The transparent window background lets only the inflated layout show, without the
        // default dialog frame.
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));// 设置布局
        return loadingDialog;
    }
}
