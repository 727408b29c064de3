/*
 * Draws the board and takes key, pointer and menu input for the human side. It keeps the game as
 * text: a space-separated move list replayed through the engine, the engine's legal moves with a
 * leading space, and the engine's FEN text for drawing. applyMove is the one path that changes
 * these, and it rebuilds the legal moves and board on every call. The AiTask, run every 200 ms,
 * shares the busy and aiMovePending flags through the static accessors: busy asks it to check the
 * position, and aiMovePending asks it to play the engine's move. Input handlers and runCommand
 * hold the canvas lock while they change state.
 */
package chess;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChessCanvas extends Canvas {
	/**
	 * The human's side, 0 or 1, taken from the lowest bit of the clock; 1 turns the drawn board
	 * 180 degrees and mirrors square names.
	 */
	private int side = (int) (System.currentTimeMillis() & 1);
	private Engine engine = new Engine();
	/**
	 * The leading space lets a search for a space plus a square name match only moves that start
	 * on that square, as updateHint and paint do.
	 */
	private String moves = new StringBuffer(" ").append(engine.legalMoves())
			.toString();
	private String board = engine.fen();

	/**
	 * Each move is followed by a space, e.g. "e2e4 e7e5 ", so the whole list can be passed
	 * straight to "position moves".
	 */
	private String moveList = "";
	/**
	 * busy starts true so the first timer run checks the opening position, and the engine plays
	 * first if it is to move.
	 */
	private boolean busy = true, aiMovePending = false;
	private Position position = engine.state.position;
	private boolean gameOver = false;

	/**
	 * Indexed by piece colour, square colour and piece (0 to 5 in the order p, n, b, r, q, k, with
	 * 6 for an empty square).
	 */
	private Image[][][] pieceImages = new Image[2][2][7];
	private String imagePath;

	private int squareSize = 0, thinkTime = 5;
	private Timer timer = new Timer();
	private AiTask aiTask = new AiTask(this);
	private Selection cursor = new Selection(), hint = new Selection();

	private StatusMessage status = new StatusMessage();

	/**
	 * Loads 28 images (2 x 2 x 7). For example, colour 1, square colour 0, piece 3 gives
	 * "/i/brb14.png".
	 */
	public ChessCanvas() {
		int imageSize = 14;
		try {
			for (int colour = 0; colour < 2; colour++) {
				for (int square_colour = 0; square_colour < 2; square_colour++) {
					for (int piece = 0; piece < 7; piece++) {
						StringBuffer path = new StringBuffer("/i/");
						if (piece == 6) {
							path.append(square_colour == 0 ? "b" : "w").append("sq");
						} else {
							path.append(colour == 0 ? "w" : "b").append("pnbrqk"
									.charAt(piece)).append(
									square_colour == 0 ? "b" : "w");
						}
						imagePath = path.append(imageSize).append(".png").toString();
						pieceImages[colour][square_colour][piece] = Image
								.createImage(imagePath);
					}
				}
			}
			// All drawing and pointer maths scale with this value, so a different image set
			// resizes the board.
			squareSize = pieceImages[0][0][0].getHeight();
		} catch (IOException e) {
		}
		cursor.active = true;
		// The first run comes after 200 ms and then every 200 ms; StatusMessage ticks count these
		// runs.
		timer.schedule(aiTask, 200, 200);
	}

	public final void paint(Graphics g) {
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight()); // redraw screen

		g.setColor(0x00000000);
		int tile_colour = 0, piece_colour = 0, offset = 0, piece = 6, i = 0, j = 7;
		char s;
		// Reads the FEN placement from rank 8 (j = 7) downward: '/' starts the next rank at file
		// 0, and the first space ends the field.
		while (j >= 0 && (s = board.charAt(offset++)) != ' ') {
			if (s == '/') {
				j--;
				i = 0;
				continue;
			}

			// a digit stands for that many empty squares
			int count;
			// For example, '3' gives count 3 and three blank squares. A letter gives count 1 and
			// index 0 to 11, where 6 to 11 (lowercase) become 0 to 5 with colour 1.
			if ((count = s - '0') > 0 && count < 9) {
				piece_colour = 0;
				piece = 6; // blank square
			} else {
				count = 1;
				if ((piece = "PNBRQKpnbrqk".indexOf(s)) > 5) {
					piece_colour = 1;
					piece -= 6;
				} else {
					piece_colour = 0;
				}
			}
			while (count-- > 0) {
				// Only the low bit is used, so a1 (0+0) and b2 (1+1=2) share square colour 0.
				tile_colour = (i & 1) + (j & 1);
				int x = i, y = (7 - j);
				if (side > 0) {
					x = ((7 - (x)));
					y = ((7 - y));
				}
				g.drawImage(
						pieceImages[piece_colour][tile_colour & 1][piece], x
								* squareSize, y * squareSize, Graphics.TOP | Graphics.LEFT);
				i++;
			}
		}
		int fx = 0, fy = 0, tx = 0, ty = 0, lastmove = 0;

		// On the human's turn this marks the last listed move. For " e2e4 e7e5 " (length 11), k
		// runs to 8, so spaces at 0 and 5 are read, and the last match, e7e5, wins.
		if (position.sideToMove == side && moveList.length() > 0) {
			String q;
			int y = (q = new StringBuffer(" ").append(moveList).toString())
					.length() - 2;
			for (int k = 0; k < y; k++) {
				if (q.charAt(k) == ' ') {
					fx = q.charAt(k + 1) - 'a';
					fy = q.charAt(k + 2) - '1';

					tx = q.charAt(k + 3) - 'a';
					ty = q.charAt(k + 4) - '1';
				}
			}
			if (side > 0) {
				fx = ((7 - (fx)));
				fy = ((7 - (fy)));
				tx = ((7 - (tx)));
				ty = ((7 - (ty)));
			}
			g.setColor(0x00330000);
			g.setStrokeStyle(Graphics.DOTTED);
			// A square's centre is its index times size plus half a size; the dot is a quarter
			// size wide, pulled back by an eighth to centre it.
			g.drawLine(fx * squareSize + (squareSize >> 1), (7 - fy)
					* squareSize + (squareSize >> 1), tx * squareSize
					+ (squareSize >> 1), (7 - ty) * squareSize
					+ (squareSize >> 1));
			g.fillArc(fx * squareSize + (squareSize >> 1)
					- (squareSize >> 3), (7 - fy) * squareSize
					+ (squareSize >> 1) - (squareSize >> 3),
					(squareSize >> 2), (squareSize >> 2), 0, 360);
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(0x00000000);
		}

		if (position.sideToMove == side && hint.active) {
			// draw red arrows for the legal moves of the selected piece
			for (int k = 0; k >= 0
					&& (k = moves.indexOf(new StringBuffer(" ")
							.append(hint.move).toString(), k)) >= 0; k++) {
				tx = (hint.col);
				ty = (hint.row);
				if (side > 0) {
					tx = ((7 - (tx)));
					ty = ((7 - (ty)));
				}
				int ti = tx, tj = ty;
				tx = moves.charAt(k + 3) - 'a';
				ty = moves.charAt(k + 4) - '1';

				// ti and tj are the board offset from the selected square to the target, negated
				// when side is 1 to become a screen offset. For example, with side 0, e2 to e4
				// gives tj 2, and the arrow ends two squares higher, since screen y grows
				// downward.
				ti = tx - ti;
				tj = ty - tj;
				tx = hint.col * squareSize + (squareSize >> 1);
				ty = (7 - hint.row) * squareSize + (squareSize >> 1);
				if (side > 0) {
					ti = (-ti);
					tj = (-tj);
				}

				tx += ti * squareSize;
				ty -= tj * squareSize;

				g.setColor(0x00FF0000);
				g.drawLine(hint.col * squareSize + (squareSize >> 1),
						(7 - hint.row) * squareSize + (squareSize >> 1), tx, ty);
				g.fillArc(tx - (squareSize >> 3), ty - (squareSize >> 3),
						(squareSize >> 2), (squareSize >> 2), 0, 360);
				g.setColor(0x00000000);
			}
		}

		// The cursor is kept in screen squares, row 7 at the top. A second, inner outline is drawn
		// only when squares are wider than 8 pixels.
		final int x = cursor.col;
		final int y = (7 - cursor.row);
		int xi = x * squareSize;
		int yi = y * squareSize;
		g.setColor(0xFF);
		g.drawRect(xi,
				yi, squareSize - 1, squareSize - 1);
		if (squareSize > 8) {
			g.drawRect(xi + 1, yi + 1, squareSize - 3, squareSize - 3);
		}
		g.setColor(0x00000000);

		if (status.ticks > 0) { // there is a status message to be displayed
			int fontSize = (g.getFont()).getHeight();
			int txtX = fontSize;
			// The box sits near the middle of the board's height. Its width is estimated at two
			// fifths of the font height per character, e.g. 10 characters at height 15 give 60.
			int txtY = (squareSize << 2) - (fontSize >> 1);
			int width = (status.text.length() * fontSize << 1) / 5;

			// notify AI is thinking
			if (status.text == "THINKING") {
				// While the engine thinks, only a small bar below the eighth row is drawn, and the
				// message box is skipped.
				g.drawRect(0, (squareSize << 3) + 1, 6, 2);
				return;
			}
			g.setColor(0x00FFFFFF);
			g.fillRect(txtX - (fontSize >> 1), txtY - (fontSize >> 1), width
					+ fontSize, fontSize << 1);
			g.setColor(0x00000000);

			g.drawString(status.text, txtX, txtY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void keyPressed(int keyCode) {
		synchronized (this) {
			// cursor.move names the board square under the cursor before this key moves it. A FIRE
			// or '5' press doesn't move the cursor, so updateHint sees the current square.
			int z = getGameAction(keyCode), x = cursor.col, y = cursor.row;
			if (side > 0) {
				x = (7 - (x));
				y = (7 - (y));
			}
			cursor.move = new StringBuffer().append((char) (x + 'a'))
					.append((char) (y + '1')).toString();
			// '1', '3', '7' and '9' each match two of these tests, so they move diagonally; for
			// example, '1' moves up and left.
			if (z == UP || keyCode == '1' || keyCode == '2' || keyCode == '3') {
				if (cursor.row < 7) {
					cursor.row++;
				}
			}
			if (z == DOWN || keyCode == '7' || keyCode == '8' || keyCode == '9') {
				if (cursor.row > 0) {
					cursor.row--;
				}
			}
			if (z == LEFT || keyCode == '1' || keyCode == '4' || keyCode == '7') {
				if (cursor.col > 0) {
					cursor.col--;
				}
			}
			if (z == RIGHT || keyCode == '3' || keyCode == '6' || keyCode == '9') {
				if (cursor.col < 7) {
					cursor.col++;
				}
			}
			if (keyCode == '*') { // key for decreasing AI think time
				adjustThinkTime(-1);
			}
			if (keyCode == '0') { // key for increasing AI think time
				adjustThinkTime(1);
			}
			if (keyCode == '#') {
				runCommand(1);
			}
			if (z == FIRE || keyCode == '5') {
				updateHint();
			}
			repaint();
		}
	}

	// adjust AI think time by a third of its current value
	private void adjustThinkTime(int sign) {
		String label = "";

		int time = thinkTime;
		// Integer division sets the step. For example, 5 goes to 6 up or 4 down, and 3 down gives
		// 2, which is clamped back to 3.
		time += (thinkTime * sign) / 3;
		if (time < 3) { // user may not set less than 3 seconds per move
			time = 3;
		}
		if (time > 59 * 60) { // maximum AI think time is 59 minutes
			time = 59 * 60;
		}
		thinkTime = time;

		// format the minutes and seconds to display
		int minutes = time / 60;
		// For example, 75 gives the label "1 min 15 sec. per move AI".
		int seconds = time - (minutes * 60);
		if (minutes > 0) {
			label += Integer.toString(minutes) + " min ";
		}
		label += Integer.toString(seconds) + " sec.";

		status.setMessage(label + " per move AI", 8); // show the AI think time
														// for 8 ticks (1600ms)
		super.repaint();
	}

	protected final void pointerPressed(int x, int y) {
		synchronized (this) {
			// The pixel position is divided into a screen square. The cursor keeps screen
			// coordinates, while the move name uses board coordinates mirrored for side 1.
			x = (x / squareSize);
			y = (y / squareSize);
			if (x >= 0 && x < 8 && y >= 0 && y < 8) {
				cursor.col = x;
				cursor.row = (7 - y);

				if (side > 0) {
					x = (7 - (x));
					y = (7 - (y));
				}

				cursor.move = new StringBuffer().append((char) (x + 'a'))
						.append((char) ('1' + (7 - y))).toString();
				updateHint(); // attempt to make a move with selected squares
			}
			super.repaint();
		}
	}

	public final void runCommand(int command) {
		synchronized (this) {
			// Undo and new game act only when the game is over or the human is to move, and no
			// check or engine move is pending. Command 3 is handled outside the lock at any time.
			if (gameOver || position.sideToMove == side) {
				if (!busy && !aiMovePending) { // no pending check or AI move
					if (command == 1) { // undo move with '#' key
						String s;
						int w = -1, c = 0;
						// The scan counts plies with c from the leading space. For side 1 and "
						// e2e4 e7e5 g1f3 ", w ends at 5, so "e2e4 " is kept, removing the human's
						// last move and the engine's reply. An empty list (length 1) changes
						// nothing.
						int y = (s = new StringBuffer(" ").append(moveList)
								.toString()).length();
						if (y > 2) {
							for (int z = 0; z < y - 2; z++) {
								if (s.charAt(z) == ' ') {
									if (c == side)
										w = z; // move of which turn we are
												// undoing
									c ^= 1; // invert turn (ply)
								}
							}
							// If the human's first move is removed, the list becomes empty; before it, the list stays.
							moveList = w < 0 ? moveList : w == 0 ? "" : s.substring(1, w + 1); // set
																				// new
																				// move
																				// list
							applyMove(""); // no move so we call applyMove() to
											// reset the board
							gameOver = false;
							// The timer then rechecks the position and, if the engine is to move
							// after the undo, plays again.
							busy = true; // recheck the position

							aiMovePending = false;

							// clear status
							status.ticks = 0;
						}

						super.repaint();
					}
					if (command == 2) { // new game
						moveList = "";
						applyMove(""); // no move
						// Switching sides means the engine moves first in the new game whenever
						// the new side is not the one to move at the start.
						side = (side ^ 1); // swap sides

						status.ticks = 0;

						gameOver = false;
						busy = true; // recheck the position
						aiMovePending = false;

						// reset cursor position to e2
						cursor.col = 4;
						cursor.row = 1;

						super.repaint();
					}
				}
			}
		}
		if (command == 3) { // think more
			adjustThinkTime(1);
		}
	}

	/**
	 * When a square is selected, the cursor square is tried as the destination. For example, the
	 * selection e7 with the cursor on e8 looks for " e7e8". The match is cut at the next space and
	 * keeps four characters plus "q" if the move was longer, so every promotion is to a queen. The
	 * selection then clears, and the cursor square becomes the new selection if any legal move
	 * starts there.
	 */
	private void updateHint() {
		if (position.sideToMove == side) {
			if (hint.active) {
				int i;
				if ((i = moves.indexOf(new StringBuffer(" ").append(hint.move)
						.append(cursor.move).toString())) >= 0) {
					String move = moves.substring(i + 1);
					move = move.substring(0, move.indexOf(" "));
					applyMove((move.substring(0, 4))
							+ (move.length() > 4 ? "q" : "") + " ");
					busy = true;
					repaint();
				}
				hint.active = false;
			}
			if (moves.indexOf(new StringBuffer(" ").append(cursor.move)
					.toString()) >= 0) {
				hint.col = cursor.col;
				hint.row = cursor.row;
				hint.move = cursor.move;
				hint.active = true;
			}
		}
	}

	/**
	 * An empty move just replays the list. The engine sets up every move from the start, and the
	 * hint clears because the legal moves have changed.
	 */
	private void applyMove(String move) {
		moveList = new StringBuffer().append(moveList).append(move).toString();
		engine.command(new StringBuffer("position moves ").append(moveList).toString());
		moves = new StringBuffer(" ").append(engine.legalMoves()).toString();
		board = engine.fen();

		hint.active = false;
	}

	// accessors used by AiTask
	static StatusMessage getStatus(ChessCanvas canvas) {
		return canvas.status;
	}

	static boolean isBusy(ChessCanvas canvas) {
		return canvas.busy;
	}

	static Position getPosition(ChessCanvas canvas) {
		return canvas.position;
	}

	static Engine getEngine(ChessCanvas canvas) {
		return canvas.engine;
	}

	static boolean setGameOver(ChessCanvas canvas, boolean gameOver) {
		// The gameOver argument is ignored; the flag is only ever set to true.
		canvas.gameOver = true;
		return true;
	}

	static int getSide(ChessCanvas canvas) {
		return canvas.side;
	}

	static boolean setAiMovePending(ChessCanvas canvas, boolean aiMovePending) {
		canvas.aiMovePending = aiMovePending;
		return aiMovePending;
	}

	static boolean setBusy(ChessCanvas canvas, boolean busy) {
		canvas.busy = busy;
		return busy;
	}

	static boolean isAiMovePending(ChessCanvas canvas) {
		return canvas.aiMovePending;
	}

	static String getMoveList(ChessCanvas canvas) {
		return canvas.moveList;
	}

	static int getThinkTime(ChessCanvas canvas) {
		return canvas.thinkTime;
	}

	/**
	 * The engine's move takes the same path as the human's, so the legal moves and board refresh
	 * alike.
	 */
	static void appendMove(ChessCanvas canvas, String move) {
		canvas.applyMove(move);
	}

}
