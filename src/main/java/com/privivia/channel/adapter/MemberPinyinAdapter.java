/*
 * Feeds a member list with pinned headers, grouped by the first letter of each member's pinyin.
 * setMembers builds a flat list of synthetic header rows (type 1), each followed by its members
 * (type 0), and keeps it in displayedValues. It copies that list into members for display and
 * fills the section titles and header positions used by an index bar. filter rebuilds members from
 * displayedValues. getView, getItemViewType and isItemViewTypePinned all read members, so only
 * header rows pin.
 */
package com.privivia.channel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privivia.channel.R;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.bean.MemberInfoBean;
import com.privivia.channel.network.imgLoading.ImageLoader;
import com.privivia.channel.utils.AppUtils;
import com.privivia.channel.utils.ViewHolder;
import com.privivia.channel.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class MemberPinyinAdapter extends AnimatedBaseAdapter implements PinnedSectionListView.PinnedSectionCallback{
	private Context context;
	/**
	 * Rows currently shown. They match displayedValues unless a filter is active.
	 */
	private ArrayList<MemberInfoBean> members = new ArrayList<MemberInfoBean>();
	
	
	/**
	 * Maps each section title to the list position of its header row.
	 */
	private HashMap<String, Integer> sectionIndexes;
	
	private ArrayList<String> sectionTitles = new ArrayList<String>();
	  
	/**
	 * Last filter text, which getView also uses to highlight matches.
	 */
	private String filterText;
	
	/**
	 * Full sectioned list from the last setMembers call, kept so that filtering starts from it.
	 */
	private ArrayList<MemberInfoBean> displayedValues = new ArrayList<MemberInfoBean>();
	
	
	/**
	 * The passed context is not stored. The application instance serves both the base adapter and
	 * view inflation.
	 */
	public MemberPinyinAdapter(Context context) {
		super(SApplication.getInstance());
		this.context= SApplication.getInstance();
	}
	
	/**
	 * 过滤 
	 * @param filter
	 */
	public void filter(String filter) {
		this.filterText=filter;
		// Does nothing until setMembers has produced rows.
		if (!displayedValues.isEmpty()) {
			members.clear();
			if (AppUtils.isEmptyString(this.filterText)) {
				members.addAll(displayedValues);
				notifyDataSetChanged();
			} else {
				String filterableString = filter.toUpperCase();
				for (MemberInfoBean member : displayedValues) {
					// Keeps only member rows and drops headers. A row matches if its nickname
					// contains the filter as typed, or if its pinyin starts with the upper-cased
					// filter. Example: "zh" matches pinyin "ZHANG", but not a nickname that holds
					// only "ZH".
					if (member.getType()==0&&(member.getUserNickName().contains(filter)||(member.getMemberPinYin()).startsWith(filterableString))) {
						members.add(member);
					}
				}
				notifyDataSetChanged();
			}
		}
	}
	
	public void setMembers(ArrayList<MemberInfoBean> members) {
		this.members.clear();
		this.displayedValues.clear();
		sectionTitles.clear();
		// Null or empty input leaves members, displayedValues and the titles empty.
		if (members == null || members.isEmpty()) {
			notifyDataSetChanged();
			return;
		}

		ArrayList<MemberInfoBean> displayedValues = new ArrayList<MemberInfoBean>();
		TreeSet<String> kk = new TreeSet<String>();
		HashMap<String, ArrayList<MemberInfoBean>> memberMaps = new HashMap<String, ArrayList<MemberInfoBean>>();
		TreeMap<String, Integer> sections = new TreeMap<String, Integer>();

		// Reads the input in order and compares each member's initial with that of the member
		// before it. The first member is compared with a space.
		for (int i = 0; i < members.size(); i++) {
			MemberInfoBean object = members.get(i);
			String name = object.getMemberPinYin();
			String c1 = name.substring(0, 1);
			String c2 = " ";
			if(i-1>=0){
				MemberInfoBean preObject = members.get(i - 1);
				String str = preObject.getMemberPinYin();
				c2 = str.substring(0, 1);
			}
			// Members with an alphabetic initial go into their letter group; later members in a run
			// with the same non-alphabetic initial fall to "#". Example: "AN","AO" both go under A.
			if (!c1.equalsIgnoreCase(c2) || AppUtils.isAlphabetic(c1)) {// 不是同一组
				try {
					String s = object.getMemberPinYin().substring(0, 1);
					if (!AppUtils.isEmptyString(s) && (AppUtils.isAlphabetic(s)|| "#".equals(s))) {
						kk.add(s);
						ArrayList<MemberInfoBean> temp;
						if (memberMaps.containsKey(object.getMemberPinYin().substring(0, 1))) {
							temp = memberMaps.get(object.getMemberPinYin().substring(0, 1));
						} else {
							temp = new ArrayList<MemberInfoBean>();
						}
						temp.add(object);
						memberMaps.put(s, temp);
					}else{
						kk.add("#");
						ArrayList<MemberInfoBean> temp;
						if (memberMaps.containsKey("#")) {
							temp = memberMaps.get("#");
						} else {
							temp = new ArrayList<MemberInfoBean>();
						}
						temp.add(object);
						memberMaps.put("#", temp);
					}
				} catch (Exception e) {
					kk.add("#");
					ArrayList<MemberInfoBean> temp;
					if (memberMaps.containsKey("#")) {
						temp = memberMaps.get("#");
					} else {
						temp = new ArrayList<MemberInfoBean>();
					}
					temp.add(object);
					memberMaps.put("#", temp);
				}
			}else{
				kk.add("#");
				ArrayList<MemberInfoBean> temp;
				if (memberMaps.containsKey("#")) {
					temp = memberMaps.get("#");
				} else {
					temp = new ArrayList<MemberInfoBean>();
				}
				temp.add(object);
				memberMaps.put("#", temp);
			}
		}

		int sectionPosition = 0;
		int listPosition = 0;
		
		// kk is a TreeSet, so sections come out in natural String order, where "#" sorts before
		// any letter. Example: kk {#, A, B} with 1, 2 and 1 members puts headers at 0, 2 and 5 and
		// members at 1, 3, 4 and 6, with section positions 0 to 2.
		for (String sections4 : kk) {
			sections.put(sections4, listPosition);

			MemberInfoBean mem = new MemberInfoBean();
			mem.setUserNickName(sections4);
			mem.setType(1);
			mem.setSectionPosition(sectionPosition);
			mem.setListPosition(listPosition);
			displayedValues.add(mem);

			ArrayList<MemberInfoBean> list = memberMaps.get(sections4);
			listPosition += 1;

			// The caller's member objects are changed in place: their type, section position and
			// list position are overwritten.
			for (MemberInfoBean MemberInfoBean : list) {

				MemberInfoBean.setType(0);
				MemberInfoBean.setSectionPosition(sectionPosition);
				MemberInfoBean.setListPosition(listPosition);
				displayedValues.add(MemberInfoBean);
				listPosition += 1;

			}
			sectionPosition += 1;
		}
		this.members.addAll(displayedValues);
				
		// sectionIndexes ends up with the same entries as sections. "#" is taken out and put back
		// with its header position.
		int pos= -1;
		if(sections.containsKey("#")){
			pos = sections.get("#");
		}
		 sections.remove("#");
		sectionIndexes = new HashMap<String, Integer>();
		sectionIndexes.putAll(sections);
		if(pos>-1){
			sectionIndexes.put("#", pos);
		}
		// When "#" is present it is the first title in kk. Removing index 0 and then appending "#"
		// moves it to the end of the titles.
		sectionTitles.addAll(kk);
		sectionTitles.remove(0);
		sectionTitles.add("#");
		
		// The full list is appended to the lists cleared at the start of this call.
		this.displayedValues.addAll(displayedValues);
		
		notifyDataSetChanged();
	}


	
	/**
	 * Returns the live list, which the next setMembers call clears and refills.
	 */
	public ArrayList<String> getSectionTitles() {
		return sectionTitles;
	}

	public HashMap<String, Integer> getSectionIndexes() {
		return sectionIndexes;
	}

	@Override
	public int getCount() {
		return members == null ? 0 : members.size();
	}

	public MemberInfoBean getMember(int position) {
		return members.get(position);
	}

	@Override
	public Object getItem(int position) {
		return this.getMember(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemberInfoBean bean = this.getMember(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.member_listpinner_item, null);
		}
		LinearLayout groupView = ViewHolder.getChildView(convertView, R.id.ll_group);
		LinearLayout childView =  ViewHolder.getChildView(convertView, R.id.ll_child);
		ImageView imageHead = ViewHolder.getChildView(convertView, R.id.iv_head);
		// Header rows show only the group view and member rows show only the child view. Both are
		// set on every bind because rows are recycled.
		if(bean.getType()==1){
			groupView.setVisibility(View.VISIBLE);
			childView.setVisibility(View.GONE);
		}else{
			groupView.setVisibility(View.GONE);
			childView.setVisibility(View.VISIBLE);
		}
		
		TextView tvGroup  =  ViewHolder.getChildView(convertView, R.id.tv_group);
		TextView tvChild  =  ViewHolder.getChildView(convertView, R.id.tv_child);
		
		// Both texts get the nickname with the current filter highlighted. For a header row, the
		// nickname is the section title.
		tvGroup.setText(AppUtils.highlightKeyword(bean.getUserNickName(), filterText));
		tvChild.setText(AppUtils.highlightKeyword(bean.getUserNickName(), filterText));
		
		ImageLoader.loadImage(context,bean.getUserIcon(), 200,200,imageHead);
		animateItem(position,convertView);
		return convertView;
	}
	
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The row's type field doubles as its view type: 0 for members and 1 for headers, which
		// matches the count of 2.
		MemberInfoBean bean = this.getMember(position);
		return bean.getType();
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only header rows pin.
		return viewType == 1;
	}
}
