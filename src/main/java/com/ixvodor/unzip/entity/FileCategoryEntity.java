/*
 * Holds one file category for display: the category, its color, a name, and a file count and size.
 * The full constructor sets all five fields. The short one leaves count and size at 0 until the
 * setters fill them. The getters and setters only read and write the fields.
 */
package com.ixvodor.unzip.entity;

import com.ixvodor.unzip.utils.MediaStoreTool;

public class FileCategoryEntity {

    private MediaStoreTool.FileCategory mCategory;
    private int mColor;
    private long mCount;// 文件数量
    private String mName;
    private long mSize;// 文件大小

    /**
     * Takes its arguments in the order category, color, count, name, size, unlike the field order.
     */
    public FileCategoryEntity(MediaStoreTool.FileCategory category, int color, long count, String name, long size) {
        this.mCategory = category;
        this.mColor = color;
        this.mCount = count;
        this.mName = name;
        this.mSize = size;
    }

    /**
     * The count and size keep their default of 0 here.
     */
    public FileCategoryEntity(MediaStoreTool.FileCategory category, int color, String name) {
        this.mCategory = category;
        this.mColor = color;
        this.mName = name;
    }

    public MediaStoreTool.FileCategory getmCategory() {
        return mCategory;
    }

    public void setmCategory(MediaStoreTool.FileCategory mCategory) {
        this.mCategory = mCategory;
    }

    public int getmColor() {
        return mColor;
    }

    public void setmColor(int mColor) {
        this.mColor = mColor;
    }

    public long getmCount() {
        return mCount;
    }

    public void setmCount(long mCount) {
        this.mCount = mCount;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public long getmSize() {
        return mSize;
    }

    public void setmSize(long mSize) {
        this.mSize = mSize;
    }
}
