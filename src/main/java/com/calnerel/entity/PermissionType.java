/*
 * Plain enum with no fields or methods; each constant's behaviour lives in the code that switches
 * on it.
 */
package com.calnerel.entity;

/**
 * The runtime permissions PermissionRequester can ask for; each picks its permission, request code
 * and dialog texts there.
 */
public enum PermissionType {
    LOCATION,
    SMS,
    READ_CONTACTS,
    READ_CONTACTS_AUTOFILLIN,
    CAMERA,
    WRITE_EXTERNAL_STORAGE,
    WRITE_SETTINGS,
    WRITE_CONTACTS
}
