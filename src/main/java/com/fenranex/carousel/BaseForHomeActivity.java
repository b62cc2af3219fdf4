/*
 * Base activity with a double-press-to-exit back button and one shared loading dialog. The
 * isBackPress flag is set by the first back press and cleared 2000 ms later by a background task.
 * A second press inside that window kills the process. The dialog show and close methods post
 * their work with runOnUiThread, so any thread may call them.
 */
package com.fenranex.carousel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.fenranex.carousel.utils.ThreadAndHandlerUtil;
import com.fenranex.carousel.view.LoadingDialog;

public class BaseForHomeActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop(){
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // System.gc only asks for a collection; the runtime may ignore it.
        System.gc();
    }
    private boolean isBackPress;
    @Override
    public void onBackPressed(){
        if(isBackPress){
            // This ends the whole process, not just this activity, so the Log call after it may
            // never run.
            android.os.Process.killProcess(android.os.Process.myPid());
            Log.e("--ddk---killProcess>", "222222222222222222222222222222");
        }else{
            Toast.makeText(this,"再按一次退出应用",Toast.LENGTH_LONG).show();
            isBackPress = true;
            // 2秒内再次按返回键才退出
            ThreadAndHandlerUtil.runOnBackGround(new Runnable() {
                @Override
                public void run() {
                    isBackPress = false;
                }
            },2000);
        }
    }
    public void waitDialogShow(final CharSequence msg) {
        waitDialogShow(msg, false);
    }
    public void waitDialogShow() {
        waitDialogShow(null, false);
    }

    /**
     * Both shorter overloads end here. Each call creates a new dialog and overwrites
     * loadingDialog, so waitDialogClose can reach only the latest one. Exceptions while showing,
     * for example when the activity is finishing, are ignored.
     */
    public void waitDialogShow(final CharSequence msg, boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingDialog = LoadingDialog.createLoadingDialog(BaseForHomeActivity.this, msg);
                    loadingDialog.setCancelable(cancelable);
                    loadingDialog.show();
                }catch (Exception e){
                }
            }
        });
    }

    public void waitDialogClose(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // loadingDialog is null until the first show, and a dialog that is already
                    // hidden is left alone.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog.cancel();
                    }
                }catch (Exception e){}
            }
        });
    }
}
