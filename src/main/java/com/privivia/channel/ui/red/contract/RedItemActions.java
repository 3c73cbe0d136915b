package com.privivia.channel.ui.red.contract;

/**
 * Actions and values for one item: title and subtitle, identity, count, enabled flag, reset and
 * refresh.
 */
public interface RedItemActions {

	public void reset();

	public String getTitle();

	public void setTitle(String title);

	public void setSubtitle(String subtitle);

	public String getName();

	public String getDescription();

	public int getCount();

	public boolean isEnabled();

	public String getId();

	public void refresh();

}
