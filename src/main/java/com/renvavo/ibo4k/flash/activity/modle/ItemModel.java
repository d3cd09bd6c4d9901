/*
 * One playlist server as the panel lists it.
 */
package com.renvavo.ibo4k.flash.activity.modle;

/**
 * Each field is final and set only by the constructor, which FlashActivity calls with one server
 * entry's uuid, name and url.
 */
public class ItemModel {
    private final String uuid;
    private final String name;
    private final String url;

    public ItemModel(String uuid, String name, String url) {
        this.uuid = uuid;
        this.name = name;
        this.url = url;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
