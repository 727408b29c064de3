package chess;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * The chess engine: the rules on a Position, the commands that the canvas sends, the AI's search
 * and its opening book.
 */
public final class Engine {
	public Game state = new Game(this);
	public String bestMove = "";

	/**
	 * Mate scores are ply - MATE for the mated side, so any size past MATE - MAX_PLY means mate.
	 * MAX_DEPTH must stay under MAX_PLY, as only the capture search checks the ply cap.
	 */
	private static final int MATE = 30000, MAX_PLY = 64, MAX_DEPTH = 32;
	// pawn, knight, bishop, rook, queen, king
	private static final int[] VALUE = { 0, 100, 320, 330, 500, 900, 0 };
	private static final int[] CENTRE = { 0, 2, 8, 4, 1, 2, 0 };
	// knight steps, then diagonal and straight steps: bishops take 8-11, rooks 12-15, queens and
	// kings 8-15
	private static final int[] STEPS = { 14, 18, 31, 33, -14, -18, -31, -33, 15, 17, -15, -17,
			1, 16, -1, -16 };

	private Search search = new Search(this);
	private Position[] stack = new Position[MAX_PLY + 1];
	/**
	 * One list per ply, so a child never overwrites the list its parent still loops over.
	 */
	private int[][] moveLists = new int[MAX_PLY][256];
	private int best;
	private Random random = new Random();

	public Engine() {
		stack[0] = search.position;
		for (int i = 1; i <= MAX_PLY; i++) {
			stack[i] = new Position(this);
		}
		reset(state.position);
	}

	// "position moves e2e4 ..." or "go movetime N", N in seconds
	public void command(String command) {
		if (command.startsWith("position moves")) {
			Position p = new Position(this);
			int[] list = new int[256];
			reset(p);
			// Index 14 gives an empty first token, from the space after "moves". Tokens matching
			// no legal move are skipped and the rest are still played.
			for (int i = 14, j; i < command.length(); i = j + 1) {
				if ((j = command.indexOf(' ', i)) < 0) {
					j = command.length();
				}
				String move = command.substring(i, j);
				for (int k = legal(p, list) - 1; k >= 0; k--) {
					if (name(list[k]).equals(move)) {
						make(p, list[k]);
						break;
					}
				}
			}
			copy(state.position, p);
		} else if (command.startsWith("go movetime ")) {
			think(Integer.parseInt(command.substring(12).trim()) * 1000L);
		}
	}

	public String legalMoves() {
		int[] list = new int[256];
		StringBuffer s = new StringBuffer();
		for (int i = 0, n = legal(state.position, list); i < n; i++) {
			s.append(name(list[i])).append(' ');
		}
		return s.toString();
	}

	public String fen() {
		Position p = state.position;
		StringBuffer s = new StringBuffer();
		for (int rank = 7; rank >= 0; rank--) {
			int empty = 0;
			for (int file = 0; file < 8; file++) {
				int piece = p.board[rank * 16 + file];
				if (piece == 0) {
					empty++;
					continue;
				}
				if (empty > 0) {
					s.append(empty);
				}
				empty = 0;
				// Black adds 6: a black knight, 10, gives 2 - 1 + 6 = 7, 'n'.
				s.append("PNBRQKpnbrqk".charAt((piece & 7) - 1 + (piece >> 3) * 6));
			}
			if (empty > 0) {
				s.append(empty);
			}
			if (rank > 0) {
				s.append('/');
			}
		}
		s.append(p.sideToMove == 0 ? " w " : " b ");
		for (int i = 0; i < 4; i++) {
			if ((p.castling >> i & 1) != 0) {
				s.append("KQkq".charAt(i));
			}
		}
		if (p.castling == 0) {
			s.append('-');
		}
		s.append(' ');
		if (p.enPassant < 0) {
			s.append('-');
		} else {
			square(s, p.enPassant);
		}
		return s.append(' ').append(p.halfMoves).append(' ').append(p.fullMoves).toString();
	}

	public boolean isCheck(Position p) {
		return attacked(p, p.kings[p.sideToMove], p.sideToMove ^ 1);
	}

	public boolean isCheckmate(Position p) {
		return isCheck(p) && legal(p, new int[256]) == 0;
	}

	public boolean isStalemate(Position p) {
		return !isCheck(p) && legal(p, new int[256]) == 0;
	}

	// The opening book: a line per opening, its moves written together as in moves.
	public boolean lookupMove(String moves) {
		Vector found = new Vector();
		try {
			InputStream in = getClass().getResourceAsStream("/book.txt");
			StringBuffer line = new StringBuffer();
			// At end of stream c is -1, yet the last line is still matched, newline or not.
			for (int c = 0; c >= 0;) {
				if ((c = in.read()) >= 0 && c != '\n' && c != '\r') {
					line.append((char) c);
					continue;
				}
				String s = line.toString();
				// A move found on several lines is drawn more often.
				if (s.startsWith(moves) && s.length() >= moves.length() + 4) {
					found.addElement(s.substring(moves.length(), moves.length() + 4));
				}
				line.setLength(0);
			}
			in.close();
		} catch (IOException e) {
			return false;
		}
		// bestMove is left as it was.
		if (found.isEmpty()) {
			return false;
		}
		bestMove = (String) found.elementAt(random.nextInt(found.size()));
		return true;
	}

	// Iterative deepening on the search's own copy of the position, keeping the best move of
	// the last finished depth.
	private void think(long millis) {
		int[] list = new int[256];
		copy(search.position, state.position);
		search.startTime = System.currentTimeMillis();
		search.endTime = search.startTime + millis;
		search.stopped = false;
		// Indexed side << 7 | to, 2 sides by 128 squares; history starts from zero each search.
		search.table.scores = new int[256];
		state.nodes = 0;
		best = legal(search.position, list) > 0 ? list[0] : 0;
		bestMove = name(best);
		for (int depth = 1; depth <= MAX_DEPTH; depth++) {
			int score = search(0, depth, -MATE - 1, MATE + 1);
			// A depth cut off by the clock leaves bestMove from the last finished depth.
			if (search.stopped) {
				break;
			}
			state.depth = depth;
			bestMove = name(best);
			// A mate in one scores 1 - MATE = -29999 at the reply and 29999 at the root, above
			// MATE - MAX_PLY = 29936.
			if (score > MATE - MAX_PLY || score < MAX_PLY - MATE) {
				break; // a mate is found
			}
		}
	}

	// Alpha-beta; at depth 0 and below only captures and promotions are searched, after the
	// score of standing pat.
	private int search(int ply, int depth, int alpha, int beta) {
		if ((++state.nodes & 1023) == 0 && System.currentTimeMillis() >= search.endTime) {
			search.stopped = true;
		}
		if (search.stopped) {
			return 0;
		}
		Position p = stack[ply], next = stack[ply + 1];
		boolean quiescence = depth <= 0;
		if (quiescence) {
			int stand = evaluate(p);
			// Stopping at MAX_PLY - 1 keeps stack[ply + 1] and moveLists in range.
			if (stand >= beta || ply >= MAX_PLY - 1) {
				return stand;
			}
			if (stand > alpha) {
				alpha = stand;
			}
		}
		int[] list = moveLists[ply];
		int n = generate(p, list, quiescence), legal = 0;
		sort(p, list, n, ply == 0 ? best : -1);
		for (int i = 0; i < n; i++) {
			int move = list[i] & 0x7FFFF, to = move >> 8 & 127;
			if (!play(next, p, move)) {
				continue;
			}
			legal++;
			int score = -search(ply + 1, depth - 1, -beta, -alpha);
			if (search.stopped) {
				return 0;
			}
			if (score > alpha) {
				alpha = score;
				if (ply == 0) {
					best = move;
				}
				if (alpha >= beta) {
					// p is still before the move, so an empty target marks a quiet move; only
					// those gain history.
					if (!quiescence && p.board[to] == 0) {
						search.table.scores[p.sideToMove << 7 | to] += depth * depth;
					}
					break;
				}
			}
		}
		// Mated: ply - MATE, so nearer mates score worse; stalemate 0. An empty capture list
		// proves neither, so alpha stands.
		return legal > 0 || quiescence ? alpha : isCheck(p) ? ply - MATE : 0;
	}

	// Orders the moves, best first: the first move given, promotions, captures of the most
	// valuable piece by the least, then quiet moves by their history. The order score is kept
	// above bit 19 of each move.
	private void sort(Position p, int[] list, int n, int first) {
		for (int i = 0; i < n; i++) {
			int m = list[i], to = m >> 8 & 127, victim = p.board[to] & 7, j = i;
			// Order: first 4095, promotion 2000 + type, capture 1000 + 10 * victim - attacker
			// (pawn takes queen 1049), quiet its history up to 999. En passant finds an empty
			// target and ranks as quiet. 4095 << 19 stays below 2^31.
			m |= (m == first ? 4095 : m >> 16 != 0 ? 2000 + (m >> 16) : victim != 0 ? 1000
					+ victim * 10 - (p.board[m & 127] & 7) : Math.min(999,
					search.table.scores[p.sideToMove << 7 | to])) << 19;
			for (; j > 0 && list[j - 1] < m; j--) {
				list[j] = list[j - 1];
			}
			list[j] = m;
		}
	}

	// material and simple placement, for the side to move
	private static int evaluate(Position p) {
		int score = 0, material = 0, kings = 0;
		for (int sq = 0; sq < 120; sq++) {
			int piece = p.board[sq];
			if ((sq & 0x88) != 0 || piece == 0) {
				continue;
			}
			int type = piece & 7, file = sq & 7, rank = piece < 8 ? sq >> 4 : 7 - (sq >> 4);
			// 0 in a corner, 6 on the four centre squares.
			int centre = Math.min(file, 7 - file) + Math.min(rank, 7 - rank);
			int sign = piece >> 3 == p.sideToMove ? 1 : -1;
			if (type == 6) {
				kings += sign * centre;
			} else {
				material += type > 1 ? VALUE[type] : 0;
				score += sign * (VALUE[type] + centre * CENTRE[type] + (type == 1 ? rank * 6 : 0));
			}
		}
		// kings keep to the corners until the pieces are few, then come to the centre
		return score + kings * (material < 2600 ? 6 : -6);
	}

	private void reset(Position p) {
		for (int i = 0; i < 128; i++) {
			p.board[i] = 0;
		}
		for (int file = 0; file < 8; file++) {
			int type = "42356324".charAt(file) - '0';
			p.board[file] = type;
			p.board[16 + file] = 1;
			p.board[96 + file] = 9;
			p.board[112 + file] = type | 8;
		}
		p.kings[0] = 4;
		p.kings[1] = 116;
		p.sideToMove = 0;
		p.castling = 15;
		p.enPassant = -1;
		p.halfMoves = 0;
		p.fullMoves = 1;
	}

	private static void copy(Position to, Position from) {
		System.arraycopy(from.board, 0, to.board, 0, 128);
		to.kings[0] = from.kings[0];
		to.kings[1] = from.kings[1];
		to.sideToMove = from.sideToMove;
		to.castling = from.castling;
		to.enPassant = from.enPassant;
		to.halfMoves = from.halfMoves;
		to.fullMoves = from.fullMoves;
	}

	// the legal moves of the side to move, each as from | to << 8 | promotion << 16
	private int legal(Position p, int[] list) {
		Position next = new Position(this);
		int n = 0;
		// Packed to the front of the same list; n never passes i, so nothing is overwritten
		// unread.
		for (int i = 0, count = generate(p, list, false); i < count; i++) {
			if (play(next, p, list[i])) {
				list[n++] = list[i];
			}
		}
		return n;
	}

	// plays the move from p into next; false when it leaves the mover's king in check
	private static boolean play(Position next, Position p, int move) {
		copy(next, p);
		make(next, move);
		return !attacked(next, next.kings[p.sideToMove], next.sideToMove);
	}

	// the moves that do not take into account whether the own king is left in check; with
	// captures set, only captures and promotions
	private static int generate(Position p, int[] list, boolean captures) {
		int n = 0, side = p.sideToMove, colour = side << 3;
		int[] b = p.board;
		for (int from = 0; from < 120; from++) {
			int piece = b[from], type = piece & 7;
			if ((from & 0x88) != 0 || piece == 0 || (piece & 8) != colour) {
				continue;
			}
			if (type == 1) {
				int up = 16 - 32 * side, to = from + up;
				boolean promote = to >> 4 == 7 - 7 * side;
				if (b[to] == 0 && (!captures || promote)) {
					n = pawnMoves(list, n, from, to, promote);
					if (from >> 4 == 1 + 5 * side && b[to + up] == 0 && !captures) {
						list[n++] = from | (to + up) << 8;
					}
				}
				for (int s = to - 1; s <= to + 1; s += 2) {
					if ((s & 0x88) == 0 && (b[s] != 0 && (b[s] & 8) != colour || s == p.enPassant)) {
						n = pawnMoves(list, n, from, s, promote);
					}
				}
				continue;
			}
			for (int i = type == 2 ? 0 : type == 4 ? 12 : 8; i < (type == 2 ? 8 : type == 3 ? 12 : 16); i++) {
				int to = from;
				do {
					to += STEPS[i];
					// The 0x88 test catches every step off the board, below 0 or past 127 too,
					// before b[to] is read.
					if ((to & 0x88) != 0 || b[to] != 0 && (b[to] & 8) == colour) {
						break;
					}
					if (b[to] != 0 || !captures) {
						list[n++] = from | to << 8;
					}
				} while (b[to] == 0 && type != 2 && type != 6);
			}
			// castling: the king's two steps, over empty squares and not out of, through or into
			// check
			int rights = p.castling >> side * 2, enemy = side ^ 1;
			// The rook is not looked for: make clears a right when anything leaves or reaches its
			// corner.
			if (type == 6 && !captures && (rights & 3) != 0 && !attacked(p, from, enemy)) {
				if ((rights & 1) != 0 && b[from + 1] == 0 && b[from + 2] == 0
						&& !attacked(p, from + 1, enemy) && !attacked(p, from + 2, enemy)) {
					list[n++] = from | from + 2 << 8;
				}
				// The b-file square must be empty but may be attacked; the king never crosses it.
				if ((rights & 2) != 0 && b[from - 1] == 0 && b[from - 2] == 0 && b[from - 3] == 0
						&& !attacked(p, from - 1, enemy) && !attacked(p, from - 2, enemy)) {
					list[n++] = from | from - 2 << 8;
				}
			}
		}
		return n;
	}

	private static int pawnMoves(int[] list, int n, int from, int to, boolean promote) {
		if (!promote) {
			list[n++] = from | to << 8;
		}
		for (int type = promote ? 5 : 1; type > 1; type--) {
			list[n++] = from | to << 8 | type << 16;
		}
		return n;
	}

	private static void make(Position p, int move) {
		int from = move & 127, to = move >> 8 & 127, promote = move >> 16;
		int[] b = p.board;
		int piece = b[from], side = p.sideToMove;
		boolean pawn = (piece & 7) == 1;
		p.halfMoves = pawn || b[to] != 0 ? 0 : p.halfMoves + 1;
		if (pawn && to == p.enPassant) {
			// The captured pawn sits one rank behind the target.
			b[to - 16 + 32 * side] = 0;
		}
		// e2e4: 20 and 52 give 36, e3.
		p.enPassant = pawn && (to - from == 32 || from - to == 32) ? (from + to) >> 1 : -1;
		if ((piece & 7) == 6) {
			p.kings[side] = to;
			if (to - from == 2) {
				// e1g1 takes h1 to f1; e1c1 takes a1 to d1.
				b[to - 1] = b[to + 1];
				b[to + 1] = 0;
			} else if (from - to == 2) {
				b[to + 1] = b[to - 2];
				b[to - 2] = 0;
			}
		}
		b[to] = promote != 0 ? promote | side << 3 : piece;
		b[from] = 0;
		p.castling &= ~(lostRights(from) | lostRights(to));
		p.fullMoves += side;
		p.sideToMove = side ^ 1;
	}

	// the castling rights lost when a piece moves from or to the square
	private static int lostRights(int sq) {
		return sq == 4 ? 3 : sq == 0 ? 2 : sq == 7 ? 1 : sq == 116 ? 12 : sq == 112 ? 8
				: sq == 119 ? 4 : 0;
	}

	private static boolean attacked(Position p, int sq, int by) {
		int[] b = p.board;
		int colour = by << 3;
		for (int i = 15; i <= 17; i += 2) {
			int s = by == 0 ? sq - i : sq + i;
			if ((s & 0x88) == 0 && b[s] == (1 | colour)) {
				return true;
			}
		}
		for (int i = 0; i < 16; i++) {
			int s = sq + STEPS[i];
			if ((s & 0x88) == 0 && b[s] == ((i < 8 ? 2 : 6) | colour)) {
				return true;
			}
			for (; i >= 8 && (s & 0x88) == 0; s += STEPS[i]) {
				if (b[s] != 0) {
					int type = b[s] & 7;
					if ((b[s] & 8) == colour && (type == 5 || type == (i < 12 ? 3 : 4))) {
						return true;
					}
					break;
				}
			}
		}
		return false;
	}

	private static String name(int move) {
		StringBuffer s = square(square(new StringBuffer(), move & 127), move >> 8 & 127);
		return (move >> 16 != 0 ? s.append("pnbrqk".charAt((move >> 16) - 1)) : s).toString();
	}

	private static StringBuffer square(StringBuffer s, int sq) {
		return s.append((char) ('a' + (sq & 7))).append((char) ('1' + (sq >> 4)));
	}
}
