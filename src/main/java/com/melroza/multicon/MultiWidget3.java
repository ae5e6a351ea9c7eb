/*
 * Third widget provider; its behaviour comes entirely from MultiWidget_master.
 */
package com.melroza.multicon;

public class MultiWidget3 extends MultiWidget_master {

}
