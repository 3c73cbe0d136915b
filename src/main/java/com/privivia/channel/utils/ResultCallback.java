/*
 * A single-method callback that delivers one untyped result object.
 */
package com.privivia.channel.utils;

public interface ResultCallback
{
	void onResult(Object result);
}
