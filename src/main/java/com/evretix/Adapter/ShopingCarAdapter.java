/*
 * Declares an empty adapter class with no fields or methods.
 */
package com.evretix.Adapter;

public class ShopingCarAdapter {
	
}
