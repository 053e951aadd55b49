/* Stand-in for the Baidu map SDK's Polyline: a line overlay (the project adds none). */
package com.baidu.mapapi.map;

public class Polyline extends Overlay {
}
