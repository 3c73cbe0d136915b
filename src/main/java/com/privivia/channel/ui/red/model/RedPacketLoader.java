/*
 * Contract for fetching one page of a packet's grab records from a url.
 */
package com.privivia.channel.ui.red.model;

public interface RedPacketLoader {

	/**
	 * 查询红包领取记录
	 */
    void requestRecords(final String url,final String rpId,final String pageNum,final String pageSize);
}
