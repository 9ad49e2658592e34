package com.fenrovia.cloud;

/**
 * A floor of a cloud building, as the floor list gives it.
 */
public class Floor {
    public String id;
    public String name;
    public String description;
    /** The URLs of the floor's map, path and render files. */
    public String map;
    public String path;
    public String render;
    public String region;
    public String mapzip;
    public int layer;
    public FileConfig building;
}
