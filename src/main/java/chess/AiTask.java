package chess;

import java.util.TimerTask;

final class AiTask extends TimerTask {
	private final ChessCanvas canvas;

	AiTask(ChessCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		boolean canvasChanged = false;
		if (ChessCanvas.getStatus(canvas).ticks > 0) {
			ChessCanvas.getStatus(canvas).ticks--;
			canvasChanged = true;
		}
		// A busy flag means the position has just changed and must be tested for check, mate and
		// stalemate before anything else.
		if (ChessCanvas.isBusy(canvas)) {
			synchronized (canvas) { // the canvas lock keeps key and menu handlers from seeing half a change
				if (ChessCanvas.getEngine(canvas).isCheck(ChessCanvas.getPosition(canvas))) {
					ChessCanvas.getStatus(canvas).setMessage("Check+", 4); // notify user of check
				}
				if (ChessCanvas.getEngine(canvas).isCheckmate(ChessCanvas.getPosition(canvas))) {
					ChessCanvas.getStatus(canvas).setMessage("Checkmate!", 6); // notify user of checkmate (game over)
					ChessCanvas.setGameOver(canvas, true); // game over
				} else if (ChessCanvas.getEngine(canvas).isStalemate(ChessCanvas.getPosition(canvas))) {
					ChessCanvas.getStatus(canvas).setMessage("Stalemate!", 6); // notify user of stalemate
					ChessCanvas.setGameOver(canvas, true); // game over
				} else if (ChessCanvas.getPosition(canvas).sideToMove != ChessCanvas.getSide(canvas)) {
					// notify user AI is thinking
					ChessCanvas.getStatus(canvas).setMessage("THINKING", 999);
					ChessCanvas.setAiMovePending(canvas, true); // let the AI move on the next tick
				}

				ChessCanvas.setBusy(canvas, false); // position checked
				canvasChanged = true;
			}
		} else if (ChessCanvas.isAiMovePending(canvas)) {
			String moves = "";
			char m;
			// Spaces are dropped so the whole move list forms one key for the engine's move
			// lookup.
			for (int i = 0; i < ChessCanvas.getMoveList(canvas).length(); i++) {
				if ((m = ChessCanvas.getMoveList(canvas).charAt(i)) != ' ') {
					moves = new StringBuffer().append(moves).append(m).toString();
				}
			}

			// search for the set think time unless the engine already has a move
			if (!ChessCanvas.getEngine(canvas).lookupMove(moves)) {
				// Searches for the set think time, passed as a whole number of seconds.
				ChessCanvas.getEngine(canvas).command(new StringBuffer("go movetime ").append(Integer.toString(ChessCanvas.getThinkTime(canvas))).toString());
			}

			synchronized (canvas) {
				// add the engine's move to the move list
				ChessCanvas.appendMove(canvas, new StringBuffer().append(ChessCanvas.getEngine(canvas).bestMove).append(" ").toString());

				ChessCanvas.getStatus(canvas).ticks = 0; // stop notifying user AI is thinking

				ChessCanvas.setAiMovePending(canvas, false);
				// After the AI moves the position is tested again for check or the end of the game.
				ChessCanvas.setBusy(canvas, true); // recheck the position
				canvasChanged = true;
			}
		}
		if (canvasChanged) {
			canvas.repaint();
		}
	}
}
