/*
 * Picks the kart's next cell on a 10×10 grid from static inputs that callers fill first: passable
 * marks drivable cells, walls holds per-cell open-side flags, and target is the cell to score
 * toward. moveStep derives a heading from two cells, fills the three cells ahead into neighbours
 * with their flags in openSides, and evaluateCandidates keeps the passable, open cells not yet in
 * moves. With reset true, the best candidate by distance to target goes into chosen, and a dead
 * end is appended to moves before the search restarts. moveStepExtended starts from a turn through
 * three cells instead. All state is static and shared between calls.
 */
import java.util.Vector;

public final class PathPlanner {
	public static int[] currentCell = new int[2];
	/**
	 * pathCount indexes pathCells, which has three rows; it is only ever incremented in this
	 * class.
	 */
	public static int pathCount = 0;
	/**
	 * moves holds references to these rows rather than copies, so rewriting a row also changes the
	 * recorded move.
	 */
	public static int[][] pathCells = new int[3][2];
	/**
	 * Snapshot of moves taken on each evaluation; visitedEmpty lets the scan skip notVisited
	 * entirely.
	 */
	private static boolean visitedEmpty;
	private static int[][] visited;
	public static Vector moves = new Vector();
	public static Vector candidates = new Vector();
	/**
	 * Candidates are added by reference to these rows, which the next fillNeighbours call
	 * overwrites.
	 */
	public static int[][] neighbours = new int[3][2];
	/**
	 * Index k is the flag for neighbours[k].
	 */
	private static boolean[] openSides = new boolean[3];
	/**
	 * 100 cells × 4 headings × 3 flags; flag k of heading d at (col,row) sits at (col*10+row)*12 +
	 * d*3 + k, e.g. (2,3), heading 1, k 2 gives 23*12 + 3 + 2 = 281.
	 */
	public static boolean[] walls = new boolean[1200];
	public static boolean[][] passable = new boolean[10][10];
	public static int[] target = new int[2];
	public static boolean reverseScore;
	public static int[] chosen = new int[2];
	public static int[] anchor = new int[2];
	public static int[] next = new int[2];
	/**
	 * Position and predecessor saved by the last reset call; the dead-end restart in
	 * evaluateCandidates resumes from them.
	 */
	private static int curX;
	private static int curY;
	private static int prevY;
	private static int prevX;
	
	/**
	 * Heading codes: x increasing gives 2, x unchanged with y increasing gives 1, x unchanged
	 * otherwise gives 3 (including the same cell), and x decreasing gives 0. For example, (4,4) to
	 * (4,5) is 1.
	 */
	private static int directionBetween(int nextX, int nextY, int fromX, int fromY, boolean reset) {
		int result = 0;
        
		final int deltaX = nextX - fromX;
		final int deltaY = nextY - fromY;
        
        if (deltaX > 0) result = 2;
		else if (deltaX == 0) {
			result = (deltaY > 0) ? 1 : 3;
		}
        
        if (reset) {
	        curX = nextX;
	        curY = nextY;
	        prevX = fromX;
	        prevY = fromY;
        }
        
		return result;
	}

	// Fills the three cells ahead of (col, row) in the given direction and reads
	// their open-side flags; walls holds 3 flags per direction, 4 directions per cell.
	private static void fillNeighbours(int col, int row, int direction) {
		// Index 1 is the cell straight ahead and indices 0 and 2 are the diagonals beside it; a
		// heading outside 0–3 leaves neighbours as it was.
		switch (direction) {
			case 1:
				neighbours[0][0] = col - 1;
				neighbours[0][1] = row + 1;
				neighbours[1][0] = col;
				neighbours[1][1] = row + 1;
				neighbours[2][0] = col + 1;
				neighbours[2][1] = row + 1;
				break;
			case 2:
				neighbours[0][0] = col + 1;
				neighbours[0][1] = row + 1;
				neighbours[1][0] = col + 1;
				neighbours[1][1] = row;
				neighbours[2][0] = col + 1;
				neighbours[2][1] = row - 1;
				break;
			case 3:
				neighbours[0][0] = col + 1;
				neighbours[0][1] = row - 1;
				neighbours[1][0] = col;
				neighbours[1][1] = row - 1;
				neighbours[2][0] = col - 1;
				neighbours[2][1] = row - 1;
				break;
			case 0:
				neighbours[0][0] = col - 1;
				neighbours[0][1] = row - 1;
				neighbours[1][0] = col - 1;
				neighbours[1][1] = row;
				neighbours[2][0] = col - 1;
				neighbours[2][1] = row + 1;
				break;
			default:
				openSides[0] = walls[(col * 10 + row) * 12 + direction * 3];
				openSides[1] = walls[(col * 10 + row) * 12 + direction * 3 + 1];
				openSides[2] = walls[(col * 10 + row) * 12 + direction * 3 + 2];
				break;
		}
		// Heading must be 0–3 and the cell on the board to keep the index within 0–1199.
		openSides[0] = walls[(col * 10 + row) * 12 + direction * 3];
		openSides[1] = walls[(col * 10 + row) * 12 + direction * 3 + 1];
		openSides[2] = walls[(col * 10 + row) * 12 + direction * 3 + 2];
	}

	/**
	 * Turn code 0–7 selects which heading's three cells to fill and which diagonal cell to record;
	 * e.g. code 2 at (5,5) fills the cells at column 6 and records (6,4). Other codes record
	 * nothing.
	 */
	private static void recordStep(int col, int row, int direction) {
		switch(direction) {
			case 1:
				fillNeighbours(col, row, 2);
				pathCells[pathCount][0] = col + 1;
				pathCells[pathCount][1] = row + 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
			case 2:
				fillNeighbours(col, row, 2);
				pathCells[pathCount][0] = col + 1;
				pathCells[pathCount][1] = row - 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
			case 3:
				fillNeighbours(col, row, 3);
				pathCells[pathCount][0] = col + 1;
				pathCells[pathCount][1] = row - 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
			case 0:
				fillNeighbours(col, row, 1);
				pathCells[pathCount][0] = col + 1;
				pathCells[pathCount][1] = row + 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
			case 5:
				fillNeighbours(col, row, 0);
				pathCells[pathCount][0] = col - 1;
				pathCells[pathCount][1] = row - 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
			case 6:
				fillNeighbours(col, row, 0);
				pathCells[pathCount][0] = col - 1;
				pathCells[pathCount][1] = row + 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
			case 4:
				fillNeighbours(col, row, 3);
				pathCells[pathCount][0] = col - 1;
				pathCells[pathCount][1] = row - 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
			case 7:
				fillNeighbours(col, row, 1);
				pathCells[pathCount][0] = col - 1;
				pathCells[pathCount][1] = row + 1;
				moves.addElement(pathCells[pathCount]);
				pathCount++;
				break;
		}
	}

	/**
	 * Combines the incoming step (from to col,row) with the outgoing one (col,row to next) into a
	 * turn code. Arriving with x decreasing, e.g. (6,3) to (5,3), then heading toward larger y
	 * gives 0, and toward smaller y gives 3. Unlisted combinations give 0.
	 */
	private static int directionAtJunction(int col, int row, int fromX, int fromY, int nextX, int nextY, boolean reset) {
		int result = 0;
		
		final int deltaX = col - fromX;
		final int deltaY = row - fromY;
		final int nextDeltaX = nextX - col;
		final int nextDeltaY = nextY - row;
        
        if (deltaX < 0) {
        	if (deltaY == 0) {
        		if (nextDeltaY > 0) result = 0;
        		else if (nextDeltaY < 0) result = 3;
        	}
        } else if (deltaX == 0) {
        	if (deltaY < 0) {
        		if (nextDeltaX > 0) result = 1;
        		else if (nextDeltaX < 0) result = 6;
        	} else if (deltaY > 0) {
        		if (nextDeltaX > 0) result = 2;
        		if (nextDeltaX < 0) result = 5;
        	}
        } else if (deltaY == 0) {
        	if (nextDeltaY < 0) result = 4;
        	else if (nextDeltaY > 0) result = 7;
        }

        // The synthetic predecessor makes a later directionBetween from (prevX,prevY) resolve to
        // heading 1 for codes 0 and 7, 2 for 1 and 2, 3 for 3 and 4, and 0 for 5 and 6. These
        // match the headings recordStep fills for the same codes.
        if (reset) {
	        curX = col;
	        curY = row;
	        switch (result) {
	        	case 0:
	        	case 7:
	        		prevX = col;
	        		prevY = row - 1;
	        		break;
	        	case 1:
	        	case 2:
	        		prevX = col - 1;
	        		prevY = row;
	        		break;
	        	case 3:
	        	case 4:
	        		prevX = col;
	        		prevY = row + 1;
	        		break;
	        	case 5:
	        	case 6:
	        		prevX = col + 1;
	        		prevY = row;
	        		break;
	        }
        }
        
		return result;
	}

	/**
	 * The prevX and prevY parameters shadow the fields; only reset calls update the fields.
	 */
	public static boolean moveStep(int col, int row, int prevX, int prevY, boolean reset) {
		int dir = directionBetween(col, row, prevX, prevY, reset);
		fillNeighbours(col, row, dir);
		if (reset) {
			System.arraycopy(neighbours[1], 0, currentCell, 0, 2);
		}
		return evaluateCandidates(reset);
	}

	public static boolean moveStepExtended(int col, int row, int fromX, int fromY, int nextX, int nextY, boolean reset) {
		int dir = directionAtJunction(col, row, fromX, fromY, nextX, nextY, reset);
		recordStep(col, row, dir);
		if (reset) {
			System.arraycopy(neighbours[1], 0, currentCell, 0, 2);
		}
		return evaluateCandidates(reset);
	}

	/**
	 * isJunction is the caller's reset flag: false only asks whether anything is reachable, true
	 * also chooses and may recurse.
	 */
	private static boolean evaluateCandidates(boolean isJunction) {
		candidates.removeAllElements();
		// The cell ahead must be on the board and passable; otherwise the result is false with
		// candidates left empty.
		if (neighbours[1][0] < 0 || neighbours[1][1] > 9 ||
			neighbours[1][0] > 9 || neighbours[1][1] < 0) {
			return false;
		}
		if (!passable[neighbours[1][0]][neighbours[1][1]]) {
			return false;
		}
		visitedEmpty = moves.isEmpty();
		if (!visitedEmpty) {
			int count = moves.size();
			visited = new int[count][2];
			for (int i = 0; i < count; ++i) {
				System.arraycopy(moves.elementAt(i), 0, visited[i], 0, 2);
			}
		}
		for (int i = 0; i < openSides.length; ++i) {
			// A side cell counts when its column is in range, its flag is set, it is passable and
			// it is not already in moves.
			if (neighbours[i][0] >= 0 && neighbours[i][0] <= 9 && openSides[i]) {
				if (passable[neighbours[i][0]][neighbours[i][1]] && (visitedEmpty || notVisited(neighbours[i][0], neighbours[i][1]))) {
					candidates.addElement(neighbours[i]);
				}
			}
		}
		if (!isJunction) {
			return !candidates.isEmpty();
		}
		if (candidates.isEmpty()) {
			return false;
		}
		// Every candidate scores between 0 and 180, so with a non-empty list a valid index is
		// always found.
		int bestIndex = bestCandidate();
		// Copied out because the probe below refills neighbours, which candidates point into.
		System.arraycopy(candidates.elementAt(bestIndex), 0, chosen, 0, 2);
		System.arraycopy(neighbours[1], 0, anchor, 0, 2);
		// A single option is taken without any look-ahead.
		if (candidates.size() == 1) {
			return true;
		}
		// If chosen shares a row or column with the current cell, the probe's heading is taken
		// from the current cell; otherwise from the cell ahead.
		if (SteeringCalc.isAligned(chosen[0], chosen[1], curX, curY)) {
			next[0] = curX;
			next[1] = curY;
		} else {
			System.arraycopy(anchor, 0, next, 0, 2);
		}
		// Non-reset probe: chosen is accepted if it has at least one onward candidate.
		if (moveStep(chosen[0], chosen[1], next[0], next[1], false)) {
			return true;
		}
		// Dead end: chosen is recorded in moves so it is excluded, and the search restarts from
		// the saved position. Each restart has one fewer option, until a cell is accepted or none
		// remains.
		System.arraycopy(chosen, 0, pathCells[pathCount], 0, 2);
		moves.addElement(pathCells[pathCount]);
		pathCount++;
		return moveStep(curX, curY, prevX, prevY, true);
	}

	private static boolean notVisited(int col, int row) {
		boolean result = true;
		for (int i = 0; i < visited.length; i++) {
			if (visited[i][0] == col && visited[i][1] == row) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Scores are 10 per grid step to target; ties keep the earliest index. For example, with
	 * target (5,5), (4,6) scores 20 and (5,6) scores 10, so index 1 wins unless reverseScore picks
	 * the farthest.
	 */
	private static int bestCandidate() {
		int bestIndex = -1;
		
		int bestDistance = reverseScore ? -10 : 210;
		
		for (int i = 0; i < candidates.size(); ++i) {
			int[] candidate = (int[])candidates.elementAt(i);
			int distance = Math.abs((candidate[0] - target[0]) * 10)
				+ Math.abs((candidate[1] - target[1]) * 10);
			if (reverseScore ? (distance > bestDistance) : (distance < bestDistance)) {
				bestDistance = distance;
				bestIndex = i;
			}
		}
		
		return bestIndex;
	}
}
