/*
 * Exposes a single accessor through which callers obtain a RedDetailAdapter.
 */
package com.privivia.channel.ui.red.contract;

import com.privivia.channel.adapter.RedDetailAdapter;

public interface AdapterProvider {

	RedDetailAdapter getAdapter();

}
