/*
 * Runs the chess canvas as a MIDlet: it builds the canvas, attaches five menu commands, and on
 * start shows the canvas with itself as the command listener. Menu choices on the canvas become
 * canvas commands: undo is 1, new game 2 and think more 3. Exit clears the display and ends the
 * app, while Back maps to no command and does nothing.
 */
package chess;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class mChess extends MIDlet implements CommandListener {
	private Display display;
	private ChessCanvas canvas = new ChessCanvas();

	// menu commands
	private static Command exitCommand = new Command("Exit", Command.EXIT, 9), 
			backCommand = new Command("Back", Command.BACK, 8),
			undoCommand = new Command("Undo move(#)", Command.ITEM, 3),
			newGameCommand = new Command("New game", Command.ITEM, 2),
			thinkCommand = new Command("Think more(0)", Command.ITEM, 1);

	public mChess() {
		canvas.addCommand(exitCommand);
		canvas.addCommand(undoCommand);
		canvas.addCommand(newGameCommand);
		canvas.addCommand(thinkCommand);
		canvas.addCommand(backCommand);
		canvas.repaint();
	}

	public void commandAction(Command c, Displayable d) {
		if (d == canvas) {

			if (c == exitCommand) {
				display.setCurrent(null);
				notifyDestroyed();
				return;
			}

			// map the menu command to a canvas command
			int i = 0;
			if (c == undoCommand) {
				i = 1;
			}
			if (c == newGameCommand) {
				i = 2;
			}
			if (c == thinkCommand) {
				i = 3;
			}
			if (i > 0) {
				canvas.runCommand(i);
			}
		}
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() {
		// display is set only here, so the Exit branch in commandAction relies on startApp having
		// run first.
		display = Display.getDisplay(this);
		canvas.setCommandListener(this);
		display.setCurrent(canvas);
	}
}
