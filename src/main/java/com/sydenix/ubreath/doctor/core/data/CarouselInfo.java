package com.sydenix.ubreath.doctor.core.data;

/**
 * 首页轮播图
 *
 * The photo is an image key (or an http URL); the url is the page opened on a tap.
 */
public class CarouselInfo {
    private String id;
    private String title;
    private String photo;
    private String url;

    public CarouselInfo(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPhoto() {
        return photo;
    }

    public String getUrl() {
        return url;
    }
}
