/*
 * Page wrapper where only lastPage has a setter; activiteList and total are never assigned in this
 * class and stay null and 0 unless filled from outside.
 */
package com.privivia.channel.bean;

import java.util.List;

/**
 * A page of channel activities.
 */
public class ActiviteBean_New {

    private List<ActiviteListBean> activiteList;
    private boolean lastPage;
    private int total;

    public List<ActiviteListBean> getActiviteList() {
        return activiteList;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getTotal() {
        return total;
    }
}
