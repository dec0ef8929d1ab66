package com.meldenix.ailab.docscanner.helper;

/**
 * Outcome of a scan, reported as code and message in the result JSON.
 */
public enum Status {
    CHECK_SUCCESS(0, "识别成功"),
    CHECK_FAILED(1, "识别失败");

    private final int code;
    private final String message;

    Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
