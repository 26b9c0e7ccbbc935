import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every track's data as the game loads it: a flat grid walled at its edge, whose road holds the
 * four starts and the cells they face, all joined by the planner's open sides, and a race on it.
 * The host is started
 * and left on its title screen, so the game's loop touches nothing.
 */
public class TrackDataTest {
    @Test
    public void everyTrackLoadsIntoAJoinedRoadWithFreeStarts() throws Exception {
        Game.start();
        assertTrue(Game.waitFor(() -> ScreenDrawer.sheetImages != null, 10000));
        for (int track = 0; track < 10; track++) {
            GameResources.loadTrackData(track);
            GameState.setPassable(PathPlanner.passable);
            boolean[][] reached = new boolean[10][10];
            int[] cell = new int[2];
            int[] faced = new int[2];
            for (int variant = 0; variant < 4; variant++) {
                GameState.placeCurrentCell(cell, track, variant);
                GameState.placeCell(faced, track, variant);
                assertTrue(PathPlanner.passable[cell[0]][cell[1]]);
                assertTrue(PathPlanner.passable[faced[0]][faced[1]]);
                assertEquals(1, Math.abs(cell[0] - faced[0]) + Math.abs(cell[1] - faced[1]));
                assertFalse(reached[cell[0]][cell[1]]);
                reached[cell[0]][cell[1]] = true;
                float x = VecMath.toCell(GameState.getOffset(track, variant, 1));
                float z = VecMath.toCell(GameState.getOffset(track, variant, 0));
                assertEquals(cell[1], VecMath.toCell(x));
                assertEquals(cell[0], VecMath.toCell(z));
                assertEquals(0.0f, VecMath.hitDistance(new float[] {x, 1, z}, cell[0], cell[1]), 0);
            }
            assertEquals(passableCount(), reachable(cell[0], cell[1]));
            assertFalse(PathPlanner.passable[0][5]);
            assertFalse(PathPlanner.passable[9][9]);
            race(track);
        }
    }

    // four karts on the track, stepped as GameView steps them: all come to rest on the road and the
    // rivals drive off their starts
    private static void race(int track) throws Exception {
        World.setUp();
        GameView.scene = GameState.scene;
        GameState.speedScale = 0.15f;
        VecMath.rng = new java.util.Random(track);
        GameResources.loadTrackData(track);
        GameState.setPassable(PathPlanner.passable);
        GameResources.placeKarts(track);
        GameView.kartCount = 4;
        int[][] starts = new int[4][];
        for (int i = 0; i < 4; i++) {
            starts[i] = ((Kart) GameState.karts.elementAt(i)).currentCell.clone();
        }
        for (int frame = 0; frame < 300; frame++) {
            for (int i = 0; i < 4; i++) {
                Kart kart = (Kart) GameState.karts.elementAt(i);
                kart.update();
                kart.applyTransforms();
            }
        }
        for (int i = 0; i < 4; i++) {
            Kart kart = (Kart) GameState.karts.elementAt(i);
            assertEquals(kart.groundOffset, kart.contactPoints[4][1], 0.01f);
            assertTrue(kart.hitPoints > 0);
            if (i > 0) {
                assertFalse(java.util.Arrays.equals(starts[i], kart.currentCell));
            }
        }
    }

    private static int passableCount() {
        int count = 0;
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                count += PathPlanner.passable[r][c] ? 1 : 0;
            }
        }
        return count;
    }

    // cells reached through straight open sides from (row, col)
    private static int reachable(int row, int col) {
        boolean[][] seen = new boolean[10][10];
        int[][] stack = new int[100][];
        int top = 0;
        int count = 0;
        stack[top++] = new int[] {row, col};
        seen[row][col] = true;
        int[][] steps = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
        while (top > 0) {
            int[] at = stack[--top];
            count++;
            for (int dir = 0; dir < 4; dir++) {
                int r = at[0] + steps[dir][0];
                int c = at[1] + steps[dir][1];
                if (PathPlanner.walls[(at[0] * 10 + at[1]) * 12 + dir * 3 + 1] && !seen[r][c]) {
                    seen[r][c] = true;
                    stack[top++] = new int[] {r, c};
                }
            }
        }
        return count;
    }
}
