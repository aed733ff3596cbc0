/*
 * Form for a route's directions that holds a public vector of segments and offers one Exit
 * command; any command sends the display back to the screen it was opened from.
 */
package net.fenvatro;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import net.fenvatro.track.AuthChecker;

/**
 * Form to list the directions of a route.
 */
public final class DirectionsForm extends Form implements CommandListener {
	public Vector segments = new Vector();

	private AuthChecker previousScreen;
	private Display display;

	public DirectionsForm(Display display, AuthChecker previousScreen) {
		super("Directions....");

		this.display = display;
		this.previousScreen = previousScreen;

		this.addCommand(new Command("Exit", Command.EXIT, 1));
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// The command is not checked, so every command on this form returns to previousScreen.
		display.setCurrent(previousScreen);
	}

}
