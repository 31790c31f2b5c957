/*
 * Holds a message text with its title.
 */
package com.dorderia.kgame;

public class PopupMessage
{
	public String msg;
	public String title;
}
