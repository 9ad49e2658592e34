package com.fenrovia.engine;

import java.io.File;

class DownloadRecord {

    String checksum;
    String url;
    String etag;
    File file;
    int progress;
    String mimeType;
    int retryCount;
    String errorMessage;

    boolean complete;

    /**
     * Starts with no progress, no retries, no file, no error and not complete.
     */
    DownloadRecord() {
        this.retryCount = 0;
        this.progress = 0;
        this.complete = false;
        this.file = null;
        this.errorMessage = null;
    }
}
