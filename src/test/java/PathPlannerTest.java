/*
 * Tests PathPlanner.moveStep and SteeringCalc's angle and aim on a World kart. Before each test,
 * moveStep runs on a 10 by 10 grid reset to all cells passable, all side flags open, no recorded
 * moves and target (9,9). moveStep answers through the static chosen and anchor arrays and the
 * moves list, so each case reads those after the call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The path planner's choices and dead ends, and the steering toward the chosen cell. */
public class PathPlannerTest {
    @Before
    public void openGrid() {
        for (int i = 0; i < PathPlanner.walls.length; i++) {
            PathPlanner.walls[i] = true;
        }
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                PathPlanner.passable[r][c] = true;
            }
        }
        PathPlanner.moves.removeAllElements();
        PathPlanner.pathCount = 0;
        PathPlanner.reverseScore = false;
        PathPlanner.target[0] = 9;
        PathPlanner.target[1] = 9;
    }

    @Test
    public void choosesTheCellAheadNearestTheTarget() {
        // from (4,5) into (5,5): the cells ahead are (6,6), (6,5) and (6,4)
        assertTrue(PathPlanner.moveStep(5, 5, 4, 5, true));
        // (6,6) lies nearest (9,9), and anchor holds the straight-ahead cell. With reverseScore
        // the farthest of the three, (6,4), wins instead.
        assertArrayEquals(new int[] {6, 6}, PathPlanner.chosen);
        assertArrayEquals(new int[] {6, 5}, PathPlanner.anchor);
        PathPlanner.reverseScore = true;
        assertTrue(PathPlanner.moveStep(5, 5, 4, 5, true));
        assertArrayEquals(new int[] {6, 4}, PathPlanner.chosen);
    }

    @Test
    public void blockedCellAheadIsADeadEnd() {
        PathPlanner.passable[6][5] = false;
        // With the straight-ahead cell blocked the step fails, even though both diagonal cells
        // stay open.
        assertFalse(PathPlanner.moveStep(5, 5, 4, 5, true));
    }

    @Test
    public void closedSidesAndTakenCellsAreNotChosen() {
        // Flags sit at (row * 10 + col) * 12 + direction * 3 + k, and direction 2 is +row.
        // Clearing k 0 rules out (6,6), which leaves (6,5).
        PathPlanner.walls[(5 * 10 + 5) * 12 + 2 * 3] = false;
        assertTrue(PathPlanner.moveStep(5, 5, 4, 5, true));
        assertArrayEquals(new int[] {6, 5}, PathPlanner.chosen);
        PathPlanner.passable[6][5] = true;
        PathPlanner.walls[(5 * 10 + 5) * 12 + 2 * 3 + 1] = false;
        // With k 1 (straight ahead) also cleared and (6,4) blocked, no cell ahead remains.
        PathPlanner.passable[6][4] = false;
        assertFalse(PathPlanner.moveStep(5, 5, 4, 5, true));
    }

    @Test
    public void choiceThatLeadsNowhereIsDroppedForTheNext() {
        // (6,6) is nearest the target, but the cell beyond it is taken
        PathPlanner.passable[6][7] = false;
        assertTrue(PathPlanner.moveStep(5, 5, 4, 5, true));
        // The straight cell is taken instead, and moves holds a single entry.
        assertArrayEquals(new int[] {6, 5}, PathPlanner.chosen);
        assertEquals(1, PathPlanner.moves.size());
    }

    @Test
    public void steeringTurnsTowardTheAimAndStopsForOneBehind() throws Exception {
        World.setUp();
        Kart kart = World.player(0, 0);
        kart.aimPoint = new float[3];
        kart.speed = 0.05f;
        // A kart heading +x at speed 0.05 with its aim straight ahead gets no steering.
        kart.forwardDir[0] = 0.2f;
        kart.stepAlongPath[0] = 1.0f;
        kart.aimPoint[0] = 1.0f;
        assertEquals(0, SteeringCalc.computeSteerAngle(kart));
        // the left of a kart heading +x is -z
        kart.aimPoint[2] = -0.5f;
        assertTrue(SteeringCalc.computeSteerAngle(kart) > 0);
        kart.aimPoint[2] = 0.5f;
        assertTrue(SteeringCalc.computeSteerAngle(kart) < 0);
        kart.aimPoint[0] = -1.0f;
        // An aim behind the kart yields 26.
        assertEquals(26, SteeringCalc.computeSteerAngle(kart));
    }

    @Test
    public void aimIsTheNextCellsCentreOrTheCornerOfATurn() throws Exception {
        World.setUp();
        Kart kart = World.player(0, 0);
        kart.aimPoint = new float[3];
        kart.currentCell = new int[] {5, 5};
        kart.nextCell = new int[] {6, 5};
        kart.targetCell = new int[] {6, 5};
        SteeringCalc.steerCar(kart);
        // Cells are row, column: the aim's x comes from column 5 and its z from row 6, the centre
        // of the next cell on a straight run.
        assertEquals(VecMath.cellCenter(5), kart.aimPoint[0], 1e-6);
        assertEquals(VecMath.cellCenter(6), kart.aimPoint[2], 1e-6);
        kart.targetCell = new int[] {6, 6};
        SteeringCalc.steerCar(kart);
        // When the target turns to column 6, x moves a third of the way from column 5's centre
        // toward column 6's.
        assertEquals((VecMath.cellCenter(5) * 2 + VecMath.cellCenter(6)) / 3, kart.aimPoint[0], 1e-5);
    }
}
