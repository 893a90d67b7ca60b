/*
 * Holds a box's two x bounds, two y bounds, an x advance and an index as public integer fields.
 */
package com.jalnebex.app.qasidah;

public class TypeBBox
{
	public TypeBBox()
	{
		
	}
	
	public TypeBBox(int x_1, int x_2, int y_1, int y_2, int x_a)
	{
		x1 = x_1;
		x2 = x_2;
		y1 = y_1;
		y2 = y_2;
		x_adv = x_a;
	}

	public int index;
	public int x1;
	public int x2;
	public int y1;
	public int y2;
	public int x_adv;
}
