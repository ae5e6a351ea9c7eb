/*
 * Second widget provider, inheriting everything from MultiWidget_master without changes.
 */
package com.melroza.multicon;

public class MultiWidget2 extends MultiWidget_master {

}
