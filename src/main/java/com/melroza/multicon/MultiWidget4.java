/*
 * Fourth widget provider, behaving exactly like MultiWidget_master, which it extends.
 */
package com.melroza.multicon;

public class MultiWidget4 extends MultiWidget_master {

}
