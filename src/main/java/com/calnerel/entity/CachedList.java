/*
 * Serializable holder for a cached list: a key, an update time, a loaded flag and the CacheItem
 * list, all set through setters. Only the items can be read back through a getter, and the other
 * three fields travel with the object when it is serialized.
 */
package com.calnerel.entity;

import cache.CacheItem;

import java.io.Serializable;
import java.util.List;

public class CachedList implements Serializable {

    private String key;
    private long updateTime;
    private boolean loaded;
    private List<CacheItem> items;

    public List<CacheItem> getItems() {
        return items;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setItems(List<CacheItem> items) {
        this.items = items;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
