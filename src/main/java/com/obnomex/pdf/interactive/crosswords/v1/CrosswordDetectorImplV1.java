package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds crossword grids in a grayscale page image (rows of 0 black .. 255 white).
 * <p>
 * Cells are light, nearly square areas enclosed by dark lines: the light areas are labelled as
 * connected regions, regions of cell size and shape (size between minBoxWidth and scanRadius of
 * the page width, filled at least nextCellMinTotalBgCoverage) are kept, and neighbouring cells of
 * like size are grouped. A group of at least four cells becomes a crossword whose cells sit on the
 * grid given by the group's cell pitch; a group in one row is a solution word.
 */
public class CrosswordDetectorImplV1 {

	protected static final int MIN_CELLS = 4;

	protected final DetectionParams mParams;

	public CrosswordDetectorImplV1(DetectionParams params) {
		mParams = params;
	}

	/**
	 * A light region: bounding box and pixel count.
	 */
	protected static class Region {
		int left, top, right, bottom; // right/bottom exclusive
		int count;

		int width() {
			return right - left;
		}

		int height() {
			return bottom - top;
		}

		float cx() {
			return (left + right) / 2f;
		}

		float cy() {
			return (top + bottom) / 2f;
		}
	}

	public List<Crossword> detect(int[][] gray) {
		List<Crossword> found = new ArrayList<Crossword>();
		if (gray == null || gray.length == 0 || gray[0].length == 0) {
			return found;
		}
		int h = gray.length, w = gray[0].length;
		int tolerance = mParams != null ? mParams.optInt(DetectionParams.START_CELL_MAIN_BG_COLOR_TOLERANCE, 50) : 50;
		int threshold = Math.max(64, Math.min(250, 255 - 2 * tolerance));
		double minBox = mParams != null ? mParams.optDouble(DetectionParams.MIN_BOX_W, 0.01) : 0.01;
		double maxBox = mParams != null ? mParams.optDouble(DetectionParams.SCAN_RADIUS, 0.05) : 0.05;
		double minFill = mParams != null ? mParams.optDouble(DetectionParams.NEXT_CELL_MIN_TOTAL_BG_CEVERAGE, 0.9) : 0.9;
		int minCell = Math.max(4, (int) Math.round(minBox * w));
		int maxCell = Math.max(minCell + 1, (int) Math.round(maxBox * w));

		List<Region> cells = new ArrayList<Region>();
		for (Region r : lightRegions(gray, w, h, threshold)) {
			int rw = r.width(), rh = r.height();
			if (rw < minCell || rh < minCell || rw > maxCell || rh > maxCell) {
				continue;
			}
			float aspect = (float) rw / rh;
			if (aspect < 0.75f || aspect > 1.33f) {
				continue;
			}
			if ((double) r.count / ((double) rw * rh) < minFill) {
				continue;
			}
			cells.add(r);
		}

		// group neighbouring cells of like size (union-find)
		int n = cells.size();
		int[] parent = new int[n];
		for (int i = 0; i < n; i++) {
			parent[i] = i;
		}
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				if (neighbours(cells.get(i), cells.get(j))) {
					union(parent, i, j);
				}
			}
		}
		List<List<Region>> groups = new ArrayList<List<Region>>();
		int[] groupOf = new int[n];
		Arrays.fill(groupOf, -1);
		for (int i = 0; i < n; i++) {
			int root = find(parent, i);
			if (groupOf[root] < 0) {
				groupOf[root] = groups.size();
				groups.add(new ArrayList<Region>());
			}
			groups.get(groupOf[root]).add(cells.get(i));
		}

		for (List<Region> g : groups) {
			Crossword cw = toCrossword(g, w, h);
			if (cw != null) {
				found.add(cw);
			}
		}
		return found;
	}

	/**
	 * Labels the 4-connected regions of pixels at least as light as the threshold.
	 */
	protected List<Region> lightRegions(int[][] gray, int w, int h, int threshold) {
		List<Region> regions = new ArrayList<Region>();
		boolean[] seen = new boolean[w * h];
		int[] stack = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = y * w + x;
				if (seen[p] || gray[y][x] < threshold) {
					continue;
				}
				Region r = new Region();
				r.left = x;
				r.right = x + 1;
				r.top = y;
				r.bottom = y + 1;
				int sp = 0;
				stack[sp++] = p;
				seen[p] = true;
				while (sp > 0) {
					int q = stack[--sp];
					int qx = q % w, qy = q / w;
					r.count++;
					if (qx < r.left) r.left = qx;
					if (qx + 1 > r.right) r.right = qx + 1;
					if (qy < r.top) r.top = qy;
					if (qy + 1 > r.bottom) r.bottom = qy + 1;
					if (qx > 0 && !seen[q - 1] && gray[qy][qx - 1] >= threshold) {
						seen[q - 1] = true;
						stack[sp++] = q - 1;
					}
					if (qx < w - 1 && !seen[q + 1] && gray[qy][qx + 1] >= threshold) {
						seen[q + 1] = true;
						stack[sp++] = q + 1;
					}
					if (qy > 0 && !seen[q - w] && gray[qy - 1][qx] >= threshold) {
						seen[q - w] = true;
						stack[sp++] = q - w;
					}
					if (qy < h - 1 && !seen[q + w] && gray[qy + 1][qx] >= threshold) {
						seen[q + w] = true;
						stack[sp++] = q + w;
					}
				}
				regions.add(r);
			}
		}
		return regions;
	}

	/**
	 * Side by side or one above the other, of like size, separated by at most half a cell.
	 */
	protected boolean neighbours(Region a, Region b) {
		float size = Math.max(Math.max(a.width(), a.height()), Math.max(b.width(), b.height()));
		float minSize = Math.min(Math.min(a.width(), a.height()), Math.min(b.width(), b.height()));
		if (minSize < size * 0.75f) {
			return false;
		}
		float dx = Math.abs(a.cx() - b.cx()), dy = Math.abs(a.cy() - b.cy());
		boolean horizontal = dy < size * 0.3f && dx > size * 0.5f && dx < size * 1.5f;
		boolean vertical = dx < size * 0.3f && dy > size * 0.5f && dy < size * 1.5f;
		return horizontal || vertical;
	}

	protected static int find(int[] parent, int i) {
		while (parent[i] != i) {
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}

	protected static void union(int[] parent, int a, int b) {
		int ra = find(parent, a), rb = find(parent, b);
		if (ra != rb) {
			parent[rb] = ra;
		}
	}

	/**
	 * Places the cells of a group on their grid; null for groups too small to be a crossword.
	 */
	protected Crossword toCrossword(List<Region> group, int pageW, int pageH) {
		if (group.size() < MIN_CELLS) {
			return null;
		}
		float pitchX = pitch(group, true), pitchY = pitch(group, false);
		float minCx = Float.MAX_VALUE, minCy = Float.MAX_VALUE;
		for (Region r : group) {
			minCx = Math.min(minCx, r.cx());
			minCy = Math.min(minCy, r.cy());
		}
		int cols = 0, rows = 0;
		int[] gx = new int[group.size()], gy = new int[group.size()];
		for (int i = 0; i < group.size(); i++) {
			Region r = group.get(i);
			gx[i] = Math.round((r.cx() - minCx) / pitchX);
			gy[i] = Math.round((r.cy() - minCy) / pitchY);
			cols = Math.max(cols, gx[i] + 1);
			rows = Math.max(rows, gy[i] + 1);
		}
		if (rows == 1 && cols < 3) {
			return null;
		}
		Crossword.Cell[][] grid = new Crossword.Cell[rows][cols];
		for (int i = 0; i < group.size(); i++) {
			Region r = group.get(i);
			if (grid[gy[i]][gx[i]] == null) {
				grid[gy[i]][gx[i]] = new Crossword.Cell(Crossword.CELL_TYPE.EDITABLE, gx[i], gy[i], r.left, r.top, r.right, r.bottom);
			}
		}
		return new Crossword(pageW, pageH, grid);
	}

	/**
	 * Median distance between the centres of horizontal (or vertical) neighbours; the median cell
	 * size when there are none.
	 */
	protected float pitch(List<Region> group, boolean horizontal) {
		List<Float> d = new ArrayList<Float>();
		for (Region a : group) {
			for (Region b : group) {
				if (a == b || !neighbours(a, b)) {
					continue;
				}
				float dx = b.cx() - a.cx(), dy = b.cy() - a.cy();
				if (horizontal && dx > 0 && Math.abs(dy) < Math.abs(dx)) {
					d.add(dx);
				} else if (!horizontal && dy > 0 && Math.abs(dx) < Math.abs(dy)) {
					d.add(dy);
				}
			}
		}
		if (d.isEmpty()) {
			for (Region r : group) {
				d.add((float) (horizontal ? r.width() : r.height()));
			}
		}
		Float[] arr = d.toArray(new Float[0]);
		Arrays.sort(arr);
		return Math.max(1f, arr[arr.length / 2]);
	}
}
