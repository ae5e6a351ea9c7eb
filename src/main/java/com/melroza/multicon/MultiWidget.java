/*
 * One of four identical widget providers; all behaviour lives in MultiWidget_master.
 */
package com.melroza.multicon;

public class MultiWidget extends MultiWidget_master {

}
