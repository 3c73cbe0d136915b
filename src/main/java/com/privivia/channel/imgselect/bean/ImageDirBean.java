/*
 * A folder record built by the picker's scan. setDir sets both the full path and the display name,
 * and the count is raised one image at a time by the caller.
 */
package com.privivia.channel.imgselect.bean;

/**
 * A folder of local images for the image picker: its name, first image and image count.
 */
public class ImageDirBean {

    private String dir;
    private String name;
    private String firstImagePath;
    /**
     * Starts at 0 and has no increment method, so the scanner raises it by reading and setting it
     * again.
     */
    private int count;

    public String getDir() {
        return dir;
    }

    /**
     * The name is the folder's last path segment.
     */
    public void setDir(String dir) {
        this.dir = dir;
        // lastIndexOf gives -1 when there is no slash, so the name becomes the whole string;
        // "/sdcard/DCIM/Camera" gives "Camera", a trailing slash gives an empty name, and null dir
        // throws a NullPointerException.
        this.name = dir.substring(dir.lastIndexOf("/") + 1);
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public int getCount() {
        return count;
    }
}
