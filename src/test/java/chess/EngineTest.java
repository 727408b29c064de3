/*
 * Checks the engine through its public API. Each call to after rebuilds the position from the
 * start with a "position moves" command and returns the legal moves with a space before each, so
 * any move can be matched as " move ". The tests cover move counts, king safety, FEN output,
 * check, mate and stalemate, a timed search and the opening book.
 */
package chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngineTest {
	// castling, en passant (e5d6) and a promotion (a7b8) are at hand for white
	static final String AT_HAND = "a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 e2e4 g7g6 e4e5 f8g7 g1f3 g8h6 f1e2 h6g8 a6a7 d7d5 ";
	static final String STALEMATE = "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6 ";

	private final Engine engine = new Engine();

	private String after(String moves) {
		engine.command("position moves " + moves);
		// legalMoves ends each move with a space, so with the added leading space split(" ")
		// yields one empty first element, hence the length - 1 in the counts.
		return " " + engine.legalMoves();
	}

	@Test
	public void countsTheLegalMoves() {
		assertEquals(20, after("").split(" ").length - 1);
		String moves = after(AT_HAND);
		// The 36 moves include the short castle, the en passant capture e5d6, and all four
		// promotions on b8.
		assertEquals(36, moves.split(" ").length - 1);
		assertTrue(moves.contains(" e1g1 ") && moves.contains(" e5d6 ") && moves.contains(" a7b8q ") && moves.contains(" a7b8n "));
	}

	@Test
	public void leavesNoKingInCheck() {
		// The bishop on b4 pins the c3 knight to the king on e1, so no move may start on c3.
		assertFalse("pinned knight", after("d2d4 e7e5 b1c3 f8b4 ").contains(" c3"));
		String moves = after("e2e4 b7b6 g2g3 c8a6 g1f3 e7e6 f1g2 d7d6 ");
		assertFalse("castling through f1, which the bishop on a6 attacks", moves.contains(" e1g1 "));
		// The rook may still go to f1 even though the king may not castle across it.
		assertTrue(moves.contains(" h1f1 "));
	}

	@Test
	public void writesTheFenOfTheMovesPlayed() {
		after("e2e4 ");
		// e3 is the en passant square. The full move number stays 1 because it only grows after
		// Black's move.
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", engine.fen());
		after("e2e4 c7c5 g1f3 ");
		// The knight's quiet move raises the half-move clock to 1.
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", engine.fen());
		after(AT_HAND + "e1g1 ");
		assertEquals("rn1qk1nr/Pbp1ppbp/6p1/3pP3/8/5N2/1PPPBPPP/RNBQ1RK1 b kq - 1 9", engine.fen());
		after(AT_HAND + "e5d6 ");
		assertEquals("rn1qk1nr/Pbp1ppbp/3P2p1/8/8/5N2/1PPPBPPP/RNBQK2R b KQkq - 0 9", engine.fen());
		after(AT_HAND + "a7b8q ");
		assertEquals("rQ1qk1nr/1bp1ppbp/6p1/3pP3/8/5N2/1PPPBPPP/RNBQK2R b KQkq - 0 9", engine.fen());
	}

	@Test
	public void tellsCheckMateAndStalemate() {
		Position position = engine.state.position;
		after("f2f3 e7e6 e2e4 d8h4 ");
		assertTrue(engine.isCheck(position) && !engine.isCheckmate(position) && !engine.isStalemate(position));
		// A mated side has no legal moves, so the trimmed list is empty.
		assertEquals("", after("f2f3 e7e5 g2g4 d8h4 ").trim());
		assertTrue(engine.isCheckmate(position) && !engine.isStalemate(position));
		assertEquals("", after(STALEMATE).trim());
		assertTrue(engine.isStalemate(position) && !engine.isCheck(position) && !engine.isCheckmate(position));
	}

	@Test
	public void findsAMateInOne() {
		after("f2f3 e7e5 g2g4 ");
		engine.command("go movetime 1");
		assertEquals("d8h4", engine.bestMove);
	}

	@Test
	public void searchesALegalMoveWithinItsTime() {
		String moves = after("e2e4 e7e5 g1f3 b8c6 f1c4 g8f6 d2d3 f8c5 e1g1 d7d6 c1g5 h7h6 g5h4 g7g5 ");
		// With no book line for this position, the move must come from the search, which has to
		// finish in under 1.5 seconds and return a legal move.
		assertFalse(engine.lookupMove("e2e4e7e5g1f3b8c6f1c4g8f6d2d3f8c5e1g1d7d6c1g5h7h6g5h4g7g5"));
		long start = System.currentTimeMillis();
		engine.command("go movetime 1");
		assertTrue(System.currentTimeMillis() - start < 1500);
		assertTrue(engine.bestMove, moves.contains(" " + engine.bestMove + " "));
	}

	@Test
	public void playsFromTheBook() {
		assertTrue(engine.lookupMove(""));
		// The replies are checked against sets of moves, since the book picks among matching lines
		// at random.
		assertTrue(" e2e4 d2d4 c2c4 g1f3 ".contains(" " + engine.bestMove + " "));
		assertTrue(engine.lookupMove("e2e4"));
		assertTrue(" e7e5 c7c5 e7e6 c7c6 ".contains(" " + engine.bestMove + " "));
		assertFalse(engine.lookupMove("a2a3"));
	}
}
