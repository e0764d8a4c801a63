/*
 * Holds one saved entry's database id, url and title.
 */
package com.torritix;

public class UrlModel {

    public int id;
    public String url;
    public String title;

    public UrlModel(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public UrlModel() {
    }
}
