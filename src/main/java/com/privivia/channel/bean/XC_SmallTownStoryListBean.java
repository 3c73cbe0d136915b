/*
 * A read-only list of channel records, null when the JSON has no "list".
 */
package com.privivia.channel.bean;

import java.util.List;

/**
 * The small town story channels around a place.
 */
public class XC_SmallTownStoryListBean {

    private List<XC_SmallTownStoryBean> list;

    public List<XC_SmallTownStoryBean> getList() {
        return list;
    }
}
