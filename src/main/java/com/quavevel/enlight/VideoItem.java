/*
 * Holds a video's path and name, fixed at construction; the adapter reads both.
 */
package com.quavevel.enlight;

public class VideoItem {
    private int index;
    private String name;
    private String path;

    public VideoItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }
}
