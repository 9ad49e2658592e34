package com.fenrovia.cloud;

import java.io.File;

/**
 * A cloud building, as the building list gives it. By default it has no map zip URL, no floors,
 * is not public, and has no downloaded map zip.
 */
public class FileConfig {
    public String id;
    public String name;
    public String description;
    public String mapZipUrl = null;
    public int upFloors = 0;
    public int downFloors = 0;
    public boolean isPublic = false;
    public File mapZip = null;
}
