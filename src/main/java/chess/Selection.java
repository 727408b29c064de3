package chess;

/**
 * Cursor and selected-square state, starting on e2.
 */
final class Selection {
	int col = 4, row = 1;
	String move = "e2"; // square name searched in the move list
	boolean active = false;
}
