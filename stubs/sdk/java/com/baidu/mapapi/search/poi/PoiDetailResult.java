// Stand-in for the Baidu search SDK's PoiDetailResult: the answer to a place-detail search, which the app never asks for; not the real SDK.
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
