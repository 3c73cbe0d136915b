/*
 * One page of grab records parsed from a JSON block: paging counts plus a list of RedPacketRecord
 * built entry by entry.
 */
package com.privivia.channel.ui.red.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketPage implements Serializable{
	private int totalPage;
	private int totalNum;
	private boolean lastPage;
	
	private List<RedPacketRecord> list;

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}

	public List<RedPacketRecord> getList() {
		return list;
	}

	public void setList(List<RedPacketRecord> list) {
		this.list = list;
	}
	
	public void fromJson(final JSONObject obj) throws JSONException{
		// totalPage, totalNum and list are required and throw when missing; lastPage falls back to
		// false.
		setTotalPage(obj.getInt("totalPage"));
		setTotalNum(obj.getInt("totalNum"));
		setLastPage(obj.optBoolean("lastPage"));
		final JSONArray array = obj.getJSONArray("list");
		
		final List<RedPacketRecord> items = new ArrayList<RedPacketRecord>();
		for(int i=0; i < array.length(); i++){
			RedPacketRecord item = new RedPacketRecord();
			item.fromJson(array.getJSONObject(i));
			items.add(item);
		}
		
		// The list is set only after every entry parses, so one bad record throws and leaves any
		// earlier list in place; an empty array gives an empty list.
		setList(items);
	}
}
