/*
 * Command subclass; the four-argument constructor keeps only the label and always makes an ITEM
 * command at priority 3.
 */
package net.fenvatro;

import javax.microedition.lcdui.Command;

public final class ExitCommand extends Command {

	public ExitCommand(String label, int commandType, int priority) {
		super(label, commandType, priority);

	}
	public ExitCommand(String label, int commandType, int priority, char c) {
		super(label, Command.ITEM, 3);
	}

}
