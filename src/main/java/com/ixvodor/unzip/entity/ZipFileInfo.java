package com.ixvodor.unzip.entity;

/**
 * One entry of an archive listing, the element type of ZipListInfo's list.
 */
public class ZipFileInfo {
}
