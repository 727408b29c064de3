/*
 * Drives the MIDlet through its canvas on a headless MicroEmulator device. The emulator is set up
 * once per class; each test then starts a fresh mChess, takes its current displayable as the
 * canvas, and at the end waits until the AI is idle. Tests send key codes, pointer presses and
 * menu commands. They read the results back through ChessCanvas's static accessors, the engine's
 * FEN, or pixel colours from painting the canvas into a 112x112 image. The helpers asWhite and
 * waitForHuman make sure input is only given on the human's turn.
 */
package chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** The jobs of the MIDlet, on MicroEmulator's default device without a window. */
public class ChessCanvasTest {
	/**
	 * The key codes are the values the tests pass to keyPressed. BLUE marks the cursor's corner
	 * pixel, RED the centre of each target of a selected piece, and LAST_MOVE the centre of the
	 * square the last move left. START is only the placement field of the start FEN.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BLUE = 0xFF, RED = 0xFF0000, LAST_MOVE = 0x330000;
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";

	private mChess midlet;
	private ChessCanvas canvas;

	@BeforeClass
	public static void device() throws Exception {
		// the emulator of org.microemu.app.Headless, on the default device
		Field emulator = Headless.class.getDeclaredField("emulator");
		// The emulator field is private, so reflection opens it before initParams is called with
		// the "--rms memory" option and the default device entry.
		emulator.setAccessible(true);
		((Common) emulator.get(new Headless())).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	@Before
	public void start() throws Exception {
		// Clears any MIDlet context left on this thread before a new mChess is made.
		MIDletBridge.setThreadMIDletContext(null);
		midlet = new mChess();
		midlet.startApp();
		// The canvas is read only once the display has a current displayable.
		waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = (ChessCanvas) Display.getDisplay(midlet).getCurrent();
	}

	@After
	public void aiDone() {
		// Waiting here keeps an AI search from one test running into the next.
		waitFor(() -> !ChessCanvas.isBusy(canvas) && !ChessCanvas.isAiMovePending(canvas));
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls the condition with Thread.yield and fails with "timed out" if it does not hold
		// within 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	// The AI's task clears its aiMovePending flag a moment before it sets busy, so the human's turn
	// is taken as come when it still holds a tick later.
	void waitForHuman() {
		for (int i = 0; i < 2; i++) {
			waitFor(() -> !ChessCanvas.isBusy(canvas) && !ChessCanvas.isAiMovePending(canvas)
					&& ChessCanvas.getPosition(canvas).sideToMove == ChessCanvas.getSide(canvas));
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}
	}

	void asWhite() {
		waitForHuman();
		// Side 1 means the human plays black. runCommand(2) is expected to start a new game with
		// the sides swapped, which the empty move list then confirms.
		if (ChessCanvas.getSide(canvas) == 1) {
			canvas.runCommand(2);
			waitForHuman();
		}
		assertEquals("", ChessCanvas.getMoveList(canvas));
	}

	void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
		}
	}

	// a touch on a square, the board not flipped
	void touch(String square) {
		// Squares are 14 pixels wide and rank 8 is at the top. For example, e2 gives x = 4*14+3 =
		// 59 and y = 6*14+3 = 87, a point inside the square.
		canvas.pointerPressed((square.charAt(0) - 'a') * 14 + 3, ('8' - square.charAt(1)) * 14 + 3);
	}

	int pixel(int x, int y) {
		Image image = Image.createImage(112, 112);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so the colour can be compared with the RGB constants.
		return rgb[0] & 0xFFFFFF;
	}

	int centre(String square, int side) {
		int file = square.charAt(0) - 'a', rank = square.charAt(1) - '1';
		// For side 1 the board is drawn flipped, so both file and rank are mirrored. For example,
		// e2 on side 0 samples (63, 91).
		return side == 0 ? pixel(file * 14 + 7, (7 - rank) * 14 + 7) : pixel((7 - file) * 14 + 7, rank * 14 + 7);
	}

	String fen() {
		return ChessCanvas.getEngine(canvas).fen();
	}

	void menu(String name) throws Exception {
		// The commands are private static fields of mChess, fetched by name and passed to
		// commandAction as if they had been chosen from the menu.
		Field field = mChess.class.getDeclaredField(name);
		field.setAccessible(true);
		midlet.commandAction((Command) field.get(null), canvas);
	}

	// the AI, on White's side, has made the first move and the board is flipped
	void aiOpened() {
		waitForHuman();
		String move = ChessCanvas.getMoveList(canvas);
		// One move and its trailing space make 5 characters. Black to move with all rights kept
		// shows that the AI's move was a normal opening move as White.
		assertEquals(5, move.length());
		assertTrue(fen().contains(" b KQkq "));
		assertEquals(LAST_MOVE, centre(move.substring(0, 2), 1));
	}

	@Test
	public void startsAtTheStartPosition() {
		waitForHuman();
		if (ChessCanvas.getSide(canvas) == 0) {
			assertEquals(START + " w KQkq - 0 1", fen());
		} else {
			aiOpened();
		}
	}

	@Test
	public void movesTheCursorOnTheBoard() {
		// The cursor starts on e2, whose top-left pixel is at (56, 84). In the steps, '2', '4',
		// '6' and '8' move like the arrows, and '1', '3', '7' and '9' move diagonally.
		assertEquals(BLUE, pixel(4 * 14, 6 * 14));
		// key, then the cursor's file and rank
		int[][] steps = { { UP, 4, 2 }, { '1', 3, 3 }, { '3', 4, 4 }, { '9', 5, 3 }, { '7', 4, 2 }, { RIGHT, 5, 2 },
				{ '6', 6, 2 }, { DOWN, 6, 1 }, { '8', 6, 0 }, { '2', 6, 1 }, { LEFT, 5, 1 }, { '4', 4, 1 } };
		for (int[] step : steps) {
			keys(step[0]);
			assertEquals(BLUE, pixel(step[1] * 14, (7 - step[2]) * 14));
		}
		// Nine diagonal presses are more than the board allows, yet the cursor ends on a1 and then
		// h8, so it stops at the edge rather than wrapping.
		for (int i = 0; i < 9; i++) {
			keys('7');
		}
		assertEquals(BLUE, pixel(0, 7 * 14));
		for (int i = 0; i < 9; i++) {
			keys('3');
		}
		assertEquals(BLUE, pixel(7 * 14, 0));
	}

	@Test
	public void showsTheTargetsOfASelectedPiece() {
		asWhite();
		// FIRE selects the e2 pawn. Touching g1 afterwards moves the selection to the knight.
		keys(FIRE);
		assertEquals(RED, centre("e3", 0));
		assertEquals(RED, centre("e4", 0));
		assertNotEquals(RED, centre("e5", 0));
		touch("g1");
		assertEquals(RED, centre("f3", 0));
		assertEquals(RED, centre("h3", 0));
	}

	@Test
	public void playsOnlyLegalMovesAndPromotesToAQueen() {
		asWhite();
		// '5' acts as fire. Trying e2 to e5 is refused and leaves the move list empty, while e2 to
		// e4 is played.
		keys('5', UP, UP, UP, '5');
		assertEquals("", ChessCanvas.getMoveList(canvas));
		keys(DOWN, DOWN, DOWN, '5', UP, UP, '5');
		assertEquals("e2e4 ", ChessCanvas.getMoveList(canvas));
		waitForHuman();
		canvas.runCommand(2);
		asWhite();
		ChessCanvas.appendMove(canvas, EngineTest.AT_HAND);
		// From e2 the cursor walks to a7; FIRE selects the pawn, '3' steps to b8 and FIRE captures
		// there, and the queen is expected on b8.
		keys(LEFT, LEFT, LEFT, LEFT, UP, UP, UP, UP, UP, FIRE, '3', FIRE);
		assertTrue(ChessCanvas.getMoveList(canvas).endsWith(" a7b8q "));
		assertTrue(fen().startsWith("rQ1qk1nr/"));
	}

	@Test
	public void aiAnswersWithinItsThinkTime() {
		asWhite();
		keys('*', '*');
		touch("a2");
		touch("a3");
		// The status is compared by reference, not by equals.
		waitFor(() -> ChessCanvas.getStatus(canvas).text == "THINKING");
		long start = System.currentTimeMillis();
		waitForHuman();
		assertTrue(System.currentTimeMillis() - start < 4000);
		String moves = ChessCanvas.getMoveList(canvas);
		// Two moves make 10 characters, and the AI's reply is marked on the unflipped board.
		assertEquals(10, moves.length());
		assertTrue(fen().contains(" w "));
		assertEquals(LAST_MOVE, centre(moves.substring(5, 7), 0));
	}

	private void notice(String moves, String text) {
		asWhite();
		ChessCanvas.appendMove(canvas, moves);
		ChessCanvas.setBusy(canvas, true);
		// The status is read only after the canvas has cleared busy again.
		waitFor(() -> !ChessCanvas.isBusy(canvas));
		assertEquals(text, ChessCanvas.getStatus(canvas).text);
	}

	@Test
	public void noticesCheckMateAndStalemate() throws Exception {
		notice("f2f3 e7e6 e2e4 d8h4 ", "Check+");
		canvas.runCommand(2);
		notice("f2f3 e7e5 g2g4 d8h4 ", "Checkmate!");
		canvas.runCommand(2);
		notice(EngineTest.STALEMATE, "Stalemate!");
		// After stalemate the test waits and expects no AI move to be pending and the move list to
		// be unchanged.
		Thread.sleep(600);
		assertTrue(!ChessCanvas.isAiMovePending(canvas) && ChessCanvas.getMoveList(canvas).equals(EngineTest.STALEMATE));
	}

	@Test
	public void changesTheThinkTime() throws Exception {
		waitForHuman();
		keys('*');
		assertEquals("4 sec. per move AI", ChessCanvas.getStatus(canvas).text);
		// These extra presses leave the shown think time at 4 seconds, while the menu command
		// raises it to 5.
		keys('*', '*', '*', '0');
		assertEquals("4 sec. per move AI", ChessCanvas.getStatus(canvas).text);
		menu("thinkCommand");
		assertEquals("5 sec. per move AI", ChessCanvas.getStatus(canvas).text);
		for (int i = 0; i < 30; i++) {
			keys('0');
		}
		assertEquals("59 min 0 sec. per move AI", ChessCanvas.getStatus(canvas).text);
	}

	@Test
	public void undoesTheLastMoves() throws Exception {
		asWhite();
		touch("e2");
		touch("e4");
		waitForHuman();
		// '#' takes back the AI's reply as well as the human's move, back to the start position.
		keys('#');
		assertEquals("", ChessCanvas.getMoveList(canvas));
		assertEquals(START + " w KQkq - 0 1", fen());
		touch("d2");
		touch("d4");
		waitForHuman();
		String before = fen();
		touch("c2");
		touch("c4");
		waitForHuman();
		menu("undoCommand");
		// Four moves would be 20 characters. Undo removes the last two and restores the FEN from
		// before c2c4.
		assertEquals(10, ChessCanvas.getMoveList(canvas).length());
		assertEquals(before, fen());
		waitForHuman();
		canvas.runCommand(2);
		waitForHuman();
		String opening = ChessCanvas.getMoveList(canvas);
		keys('#'); // black, before its first move: nothing to undo
		assertEquals(opening, ChessCanvas.getMoveList(canvas));
	}

	@Test
	public void startsANewGameWithTheSidesSwapped() throws Exception {
		asWhite();
		touch("e2");
		touch("e4");
		waitForHuman();
		menu("newGameCommand");
		// After the new game the human is black, so the AI opens as White.
		assertEquals(1, ChessCanvas.getSide(canvas));
		aiOpened();
	}

	@Test
	public void exits() throws Exception {
		menu("exitCommand");
		// Exiting leaves the MIDlet with no context in the bridge.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
