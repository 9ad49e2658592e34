package com.fenrovia.cloud;

import java.io.File;

/**
 * Field holder only. By default it has no description, zero count and limit, is disabled, and has
 * no file.
 */
public class FileConfig {
    public String name;
    public String type;
    public String filepath;
    public String description = null;
    public int count = 0;
    public int limit = 0;
    public boolean enabled = false;
    public File file = null;
}
