/*
 * Defines integer codes that mark archive states, progress events, item actions and UI refreshes,
 * plus two boolean switches. The values are plain ints so they can be compared directly wherever
 * an event is identified.
 */
package com.ixvodor.unzip.entity;

public final class Constant {

    /**
     * Boxed Boolean, so each use unboxes it.
     */
    public static final Boolean D = true; //output debug info
    public static final Boolean AD = true;


    /**
     * The three states use separate bits, 1, 2 and 4, so they can be combined with OR and tested
     * with AND.
     */
    public static final int STATE_UNZIP = 0x01;
    public static final int STATE_LIST = 0x02;
    public static final int STATE_ZIP = 0x04;

    public static final int SHOW_DIALOG_VER_EXTRACT = 0x12;

    /**
     * The progress and item codes climb from 0x15 to 0x2F, and most of them are distinct.
     */
    public static final int PROGRESS_INIT = 0x15;
    public static final int PROGRESS_COMPLETE = 0x16;

    public static final int PROG_START = 0x17;
    public static final int PROG_PERCENT_REFRESH = 0x18;
    public static final int PROG_TEXT_REFRESH = 0x19;
    public static final int PROG_COMPLETE = 0x1A;
    public static final int PROG_INPUT_PASSWORD = 0x1B;
    public static final int PROG_ASK_OVERWRITE = 0x1C;
    public static final int PROG_DIR_CANTWRITE = 0x1D;

    public static final int PASSWORD_ERROR = 0x1E;
    public static final int FILE_ERROR = 0x1F;
    public static final int CLOSE_PROG = 0x20;

    /**
     * MULT_NULL and ITEM_ZIP share the value 0x2F, so any check by value sees them as the same
     * code.
     */
    public static final int MULT_NULL = 0x2f;

    public static final int ITEM_NEW = 0x22;
    /**
     * Sits between the ITEM codes, at 0x21, just below ITEM_NEW.
     */
    public static final int OPEN_INNER_COMPLETE = 0x21;
    public static final int ITEM_DEL = 0x23;
    public static final int ITEM_RENAME = 0x24;
    public static final int ITEM_COPY = 0x25;
    public static final int ITEM_CUT = 0x26;
    public static final int ITEM_UNZIP = 0x27;
    public static final int ITEM_CHOISER = 0x28;
    public static final int ITEM_INFO = 0x29;
    public static final int ERROR = 0x2A;
    public static final int ITEM_ZIP = 0x2F;

    public static final int COPY_STATE = 0x2E;
    public static final int DELETE_STATE = 0x2D;
    public static final int REFRESH_UI = 0x2C;
    public static final int SHOW_IN_THREAD = 0x2B;
}
