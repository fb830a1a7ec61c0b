package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.InteractiveObjectIO;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The reader's interactive crosswords: a grid found in a page image becomes a crossword of editable
 * cells, kept in the page's data file and its letters in a state file, as the reader keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class CrosswordDetectorImplV1Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A page image (gray rows, 0 black .. 255 white) of 600 x 800: white with a dark frame, as the
	 * reader renders a page; with a grid of 5 x 4 cells of 20 pixels between 2 pixel lines at
	 * (100, 200).
	 */
	static int[][] page(boolean grid) {
		int[][] g = new int[800][600];
		for (int y = 0; y < 800; y++)
			for (int x = 0; x < 600; x++) {
				boolean frame = x < 4 || y < 4 || x >= 596 || y >= 796;
				boolean line = grid && x >= 100 && x < 212 && y >= 200 && y < 290 && ((x - 100) % 22 < 2 || (y - 200) % 22 < 2);
				g[y][x] = frame || line ? 0x40 : 255;
			}
		return g;
	}

	@Test
	public void gridBecomesCrosswordKeptWithItsLetters() throws Exception {
		InteractiveObjectFactory factory = new InteractiveObjectFactory(new CrosswordDetectorImplV1(DetectionParams.defaults()));
		List<InteractiveObject> found = factory.detectObjects(page(true));
		assertEquals(1, found.size());
		Crossword cw = (Crossword) found.get(0);
		assertEquals(Crossword.CROSSWORD_TYPE.GENERIC, cw.getCrosswordType());
		assertEquals(4, cw.getCells().length);
		assertEquals(5, cw.getCells()[0].length);
		assertEquals(102, cw.left());
		assertEquals(202, cw.top());

		// the cell under a tap (page shown at half size), with its word across
		cw.setupScale(300, 400);
		Crossword.Cell cell = cw.cellAtScaledCoords(50 + 2 * 11 + 5, 100 + 11 + 5);
		assertEquals(2, cell.x());
		assertEquals(1, cell.y());
		assertEquals(Crossword.CELL_TYPE.EDITABLE, cell.getType());
		assertEquals(5, cell.getHorizontalWord().length);
		cell.setContent("A");

		// a plain page holds none
		assertTrue(factory.detectObjects(page(false)).isEmpty());

		// kept: the objects in the page's data file, the letters in the state file
		File data = tmp.newFile("2.json"), state = tmp.newFile("state.json");
		assertTrue(InteractiveObjectIO.saveObjectsToJsonFile(data, found));
		assertTrue(InteractiveObjectIO.saveObjectStateToJsonFile(state, cw));
		Crossword loaded = (Crossword) InteractiveObjectIO.loadObjectsFromFile(data, factory).get(0);
		assertEquals(cw.getHashString(), loaded.getHashString());
		loaded.stateFromJson(InteractiveObjectIO.loadJsonFile(state));
		assertEquals("A", loaded.getCells()[1][2].getContent());
		assertTrue(loaded.getCells()[1][1].isEmpty());
	}
}
