/*
 * String keys into preferences; changing a value leaves data already saved under the old key
 * unread.
 */
package com.calnerel.entity;

/**
 * 偏好设置的键
 */
public class PrefKeys {
    public static final String intDataKey = "intData";
    public static final String STORED_VERSION = "storedVersion";
    public static final String STORED_COUNT = "storedCount";
    public static final String RINGTONE_COUNT = "ringtoneCount";
    public static final String LOOP_COUNT = "loopCount";
}
