/*
 * Holds mutable static state that the whole app shares: operation modes, display settings and the
 * current, directory and pending files. Any class can read or change it at any time. ZipDialog
 * copies currentZFile into asynProcessZFile and resets isMultZip when the user cancels.
 */
package com.ixvodor.unzip.entity;

import android.graphics.Color;

import com.ixvodor.unzip.utils.MediaStoreTool;

import java.util.HashMap;

public class Config {
    public final static String preferenceFileName = "setting";

    public static String createFileorFold = "fold";// 新建文件为文件夹
    public static String oprateCopyorCut = "copy";
    public static String oprateMultUnzip = "";
    public static String sortType = "type";//按照文件关键字进行排序
    public static String zipOpenFilePath = "";// 压缩文件所指出位置

    public static String initDir = "11";
    public static String innerPath = null;// 目录内部路径

    public static boolean isShowHideFile = false;// 是否显示隐藏文件
    public static boolean isMultOprate = false;
    public static boolean isMultZip = false;
    public static boolean isUnzipAll = false; //是否解压全部文件
    public static boolean isShowHide = false; //是否显示隐藏文件
    public static boolean canSlide = true;

    /**
     * Each of these three starts as an empty ZFile, not null.
     */
    public static ZFile currentZFile = new ZFile();
    public static ZFile currentDir = new ZFile();
    public static ZFile asynProcessZFile = new ZFile();

    /**
     * Multi-selected files, keyed by integer; a repeated key replaces the earlier entry.
     */
    public static HashMap<Integer,ZFile> multSelectedZFiles = new HashMap<>();

    public static int actionBarColor = Color.rgb(15,157,88);

    /**
     * Null until some code assigns it.
     */
    public static MediaStoreTool.FileCategory currentFileCategory;
}
