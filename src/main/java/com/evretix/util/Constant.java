/*
 * API is derived once, at class load, by appending "api" to ServerURL, so a later change to
 * ServerURL never reaches it.
 */
package com.evretix.util;

/**
 * 服务器地址: 取系统属性 shop.server, 默认本机的商城服务
 */
public class Constant {
	public static String ServerURL = System.getProperty("shop.server", "http://127.0.0.1:8011/");
	public static String API = ServerURL + "api";
}
