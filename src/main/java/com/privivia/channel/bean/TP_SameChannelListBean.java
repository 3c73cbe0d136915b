/*
 * A read-only page of channels for paged loading. The caller keeps asking for the next page until
 * lastPage is true, and total gives the overall count.
 */
package com.privivia.channel.bean;

import java.util.List;

/**
 * A page of same-topic channels.
 */
public class TP_SameChannelListBean {

    private List<TP_SameChannelBean> list;
    private int total;
    private boolean lastPage;

    public List<TP_SameChannelBean> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Lets a caller correct the total after changing the list.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isLastPage() {
        return lastPage;
    }
}
