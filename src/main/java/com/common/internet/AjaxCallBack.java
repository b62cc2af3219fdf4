package com.common.internet;

/**
 * Answer of a FastHttp request, delivered on the main thread.
 */
public interface AjaxCallBack {
    void callBack(ResponseEntity status);

    /**
     * True drops the answer: callBack is then not called.
     */
    boolean stop();
}
