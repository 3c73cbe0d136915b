package com.privivia.channel.ui.red.contract;

/**
 * Actions and values for one item: title and subtitle, identity, count, enabled flag, clear and
 * refresh.
 */
public interface RedItemActions {

	public void clear();

	public String getChannelId();

	public void setTitle(String title);

	public void setSubtitle(String subtitle);

	public String getName();

	public String getDescription();

	public int getCount();

	public boolean isEnabled();

	public String getId();

	public void refresh();

}
