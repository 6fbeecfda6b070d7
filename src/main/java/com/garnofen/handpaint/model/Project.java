/*
 * Plain holder for a project's name, description, file path, label and selection flag, with
 * unchecked getters and setters; a string field stays null until set.
 */
package com.garnofen.handpaint.model;

/**
 * 描述：工程
 */

public class Project {
    private String name; //工程名称
    private String description;
    private String filePath;
    private String label;
    /**
     * False until setSelected is called.
     */
    private boolean selected; //是否被选中

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }
}
