/*
 * An empty public class with no fields, methods or behaviour.
 */
package com.evretix.common;

public class Common {
}
