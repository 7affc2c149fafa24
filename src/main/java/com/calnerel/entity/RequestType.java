/*
 * Plain enum of five request kinds, without fields or behaviour of its own.
 */
package com.calnerel.entity;

/**
 * 请求类型
 */
public enum RequestType {
    Playlist, Version, News, UserLogin, UserRegister
}
