/*
 * Holds one page of posts, plus a flag that marks the final page.
 */
package com.privivia.channel.bean;

import java.util.List;

/**
 * A page of posts.
 */
public class DynamicCircleListBean {

    /**
     * Has no setter, so it stays null unless the mapper fills the field.
     */
    private List<DynamicCircleBean> list;
    private boolean lastPage;

    public List<DynamicCircleBean> getList() {
        return list;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
