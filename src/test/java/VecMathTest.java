/*
 * Checks VecMath's mapping between coordinates and grid cells, and its ground heights, on World's
 * flat 10 by 10 grid.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Cells and ground heights of the track. */
public class VecMathTest {
    @Before
    public void flatTrack() throws Exception {
        World.setUp();
    }

    @Test
    public void cellCentresLieInTheirCells() {
        for (int cell = 0; cell < 10; cell++) {
            assertEquals(cell, VecMath.toCell(VecMath.cellCenter(cell)));
        }
        // The edge between cells 4 and 5 lies at 0, and 0 itself belongs to cell 4.
        assertEquals(4, VecMath.toCell(0.0f));
        assertEquals(5, VecMath.toCell(0.001f));
    }

    @Test
    public void groundIsTheCellHeightOnFlatTilesAndAWallOffTheGrid() {
        GameState.cenPoints[3 * 10 + 7] = 8.0f;
        float[] point = {VecMath.cellCenter(7) + 0.1f, 5.0f, VecMath.cellCenter(3) - 0.2f};
        // The centre height 8 of cell (3,7) comes back scaled by 0.02539856. A column or row
        // outside 0 to 9 gives 100.
        assertEquals(8.0f * 0.02539856f, VecMath.hitDistance(point, 3, 7), 1e-6);
        assertEquals(100.0f, VecMath.hitDistance(point, 3, 10), 0);
        assertEquals(100.0f, VecMath.hitDistance(point, -1, 7), 0);
    }

    @Test
    public void slopedSideRisesAcrossTheCell() {
        // tile 1 rises toward +x on its +x side (sector 0) and is flat elsewhere
        GameState.tileData[5 * 10 + 5] = 1;
        GameState.normals[12] = -0.5f;
        float centre = VecMath.cellCenter(5);
        float[] east = {centre + 0.2f, 0, centre};
        float[] north = {centre, 0, centre + 0.2f};
        // 0.1 is 0.2 times 0.5, the rise of a plane with normal (-0.5, 1, 0). North of the centre
        // the tile stays flat.
        assertEquals(0.1f, VecMath.hitDistance(east, 5, 5), 1e-6);
        assertEquals(0.0f, VecMath.hitDistance(north, 5, 5), 1e-6);
    }
}
