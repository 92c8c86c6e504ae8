// Stand-in for the Baidu search SDK's GeoCodeResult: the answer to a forward geocode, which the app never asks for; not the real SDK.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
