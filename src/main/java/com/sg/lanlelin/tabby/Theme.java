package com.sg.lanlelin.tabby;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Each constructor sets only one of covers or coverFiles; the other stays null.
 */
public class Theme implements Serializable {

    private String title;
    public File[] coverFiles;
    public List<Integer> covers;
    

    public Theme(String title, List<Integer> covers) {
        this.covers = covers;
        this.title = title;
    }

    public Theme(String title, File[] coversFiles) {
        this.coverFiles = coversFiles;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
