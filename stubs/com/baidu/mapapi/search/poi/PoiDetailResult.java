// Stand-in for the Baidu search SDK's PoiDetailResult (details of one place).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Unlike the Baidu SDK's class, which carries the place's name, address and other details, this
 * one adds nothing to SearchResult.
 */
public class PoiDetailResult extends SearchResult {
}
