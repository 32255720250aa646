package com.sydenix.ubreath.doctor.core.data;

/**
 * 快捷回复
 *
 * The id is numeric text ("0" for an entry that is not saved yet).
 */
public class QuickResponseInfo {
    private String id;
    private String content;

    public QuickResponseInfo(String id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
