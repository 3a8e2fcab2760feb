/*
 * Modal AWT dialog showing a label above up to three buttons. It records the label of the button
 * pressed. Showing it blocks the caller until action disposes it; getResult then gives that label,
 * or null if the dialog closed without a button press.
 */
package vti.ui;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

/**
 * Display a text label, and a number of buttons.
 */

public class ButtonDialog 
extends Dialog
{
	private String result = null;


	public ButtonDialog(Frame owner, String label, String one)
	{
		this(owner, label, one, null, null);
	}


	public ButtonDialog(Frame owner, String label, String one, String two)
	{
		this(owner, label, one, two, null);
	}


	/**
	 * Null button labels are skipped, so the two- and one-button constructors pass nulls for the
	 * buttons they lack.
	 */
	public ButtonDialog(Frame owner, String label, String one, String two, String three)
	{
		super(owner, "", true);

		add("Center", new Label(label));

		Container panel = new Panel();

		if (one != null) {
			Button but = new Button(one);
			panel.add(but);
		}

		if (two != null) {
			Button but = new Button(two);
			panel.add(but);
		}

		if (three != null) {
			Button but = new Button(three);
			panel.add(but);
		}

		add("South", panel);

		// Fixed placement at 50,50 with a 240 by 120 size.
		reshape(50, 50, 240, 120);
	}


	/**
	 * Adds 20 pixels of margin on each side so the label does not touch the frame.
	 */
	public Insets getInsets()
	{
		Insets sup = super.getInsets();
		sup.left += 20;
		sup.right += 20;
		return sup;
	}


	public boolean action(Event ev, Object arg)
	{
		// In the AWT 1.0 event model a Button's action argument is its label, which becomes the
		// result.
		result = (String) arg;
		dispose();
		return true;
	}


	public String getResult()
	{
		return result;
	}
}
