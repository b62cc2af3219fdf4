package com.common.internet;

/**
 * Result of a FastHttp request. Status 0 means the server answered; any other value is a failure.
 */
public class ResponseEntity {
    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    private final int status;
    private final String content;

    public ResponseEntity(int status, String content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getContentAsString() {
        return content;
    }
}
