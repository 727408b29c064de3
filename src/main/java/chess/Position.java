package chess;

/**
 * A chess position on a 0x88 board: square = rank * 16 + file, a1 = 0, h8 = 119.
 * Pieces are 1 to 6 for pawn, knight, bishop, rook, queen and king, plus 8 for black; 0 is empty.
 */
public final class Position {
    /**
     * 128 cells hold every index whose (sq & 0x88) is 0; files 8 to 15 stay empty.
     */
    public int[] board;
    public int[] kings;
    public int sideToMove;
    /** Castling rights: 1 white short, 2 white long, 4 black short, 8 black long. */
    public int castling;
    /** The square a pawn passed over on its double step, or -1. */
    public int enPassant;
    public int halfMoves;
    public int fullMoves;

    public Position(Engine engine) {
        this.board = new int[128];
        // King squares by side, e1 and e8; the board itself starts empty.
        this.kings = new int[]{4, 116};
        this.sideToMove = 0;
        this.castling = 0;
        this.enPassant = -1;
        this.halfMoves = 0;
        this.fullMoves = 1;
    }
}
