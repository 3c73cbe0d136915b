// Stand-in for the Baidu search SDK's GeoCodeOption (an address lookup request).
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
}
