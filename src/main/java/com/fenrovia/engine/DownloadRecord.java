package com.fenrovia.engine;

import java.io.File;

/**
 * A cloud building, as the building service gives it, and its downloaded map zip.
 */
class DownloadRecord {

    String name;
    String id;
    String mapZipUpdateTime;
    File mapZip;
    int downFloors;
    String description;
    int upFloors;
    String mapZipUrl;

    boolean isPublic;

    /**
     * Starts with no floors, no map zip and its URL, and not public.
     */
    DownloadRecord() {
        this.upFloors = 0;
        this.downFloors = 0;
        this.isPublic = false;
        this.mapZip = null;
        this.mapZipUrl = null;
    }
}
