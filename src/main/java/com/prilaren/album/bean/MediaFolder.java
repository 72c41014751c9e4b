/*
 * A mutable bean filled through setters, whose media list is created with the folder and grows
 * only through addImage.
 */
package com.prilaren.album.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A directory of media as shown in the folder panel; the "All" folder uses the same type.
 */
public class MediaFolder {

    private int id;
    private String name;
    private String path;
    private String firstImagePath;
    /**
     * Final and created with the folder, so getImages never returns null.
     */
    private final List<GalleryMedia> images = new ArrayList<>();

    public MediaFolder() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show up in the folder itself.
     */
    public List<GalleryMedia> getImages() {
        return images;
    }

    /**
     * Appends without checking for duplicates or nulls.
     */
    public void addImage(GalleryMedia media) {
        images.add(media);
    }
}
