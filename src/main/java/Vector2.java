/**
 * A mutable 2D vector of fixed-point coordinates in which 65536 is one whole unit, the value at
 * which the clamping code treats a projection as reaching the end. It also holds static geometry
 * helpers. Most operations change the receiver in place. clampOnSegment and clampOnEdge find the
 * point on a segment nearest to a given point, using shared static scratch vectors. fillPolygon
 * rasterises a four-corner polygon into a byte buffer: a line walk records left and right bounds
 * per row, then the spans between them are filled.
 */
public final class Vector2
implements Rankable {
    public int x = 0;
    public int y = 0;
    /**
     * Scratch vectors shared by every clamp call and overwritten on each one, so those methods are
     * not reentrant.
     */
    private static final Vector2 tmpA = new Vector2();
    private static final Vector2 tmpB = new Vector2();
    private static final Vector2 tmpC = new Vector2();
    private static final Vector2 tmpD = new Vector2();
    /**
     * Per-row span bounds for fillPolygon; their 128 entries limit the polygon to rows 0 to 127.
     */
    private static final int[] rowMinX = new int[128];
    private static final int[] rowMaxX = new int[128];

    public Vector2() {
    }

    public Vector2(int x, int y) {
        this.set(x, y);
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vector2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final void setPolar(int length, int angle) {
        this.x = FixedMath.mulFix(length, FixedMath.cos(angle));
        this.y = FixedMath.mulFix(length, FixedMath.sin(angle));
    }

    public final void setSum(Vector2 a, Vector2 b) {
        this.x = a.x + b.x;
        this.y = a.y + b.y;
    }

    public final void setDifference(Vector2 a, Vector2 b) {
        this.x = a.x - b.x;
        this.y = a.y - b.y;
    }

    public final void setQuotient(Vector2 a, int divisor) {
        this.x = FixedMath.divFix(a.x, divisor);
        this.y = FixedMath.divFix(a.y, divisor);
    }

    private void setProduct(Vector2 a, int factor) {
        this.x = FixedMath.mulFix(a.x, factor);
        this.y = FixedMath.mulFix(a.y, factor);
    }

    public final void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public final void add(Vector2 other) {
        this.x += other.x;
        this.y += other.y;
    }

    public final void addPolar(int length, int angle) {
        this.x += FixedMath.mulFix(length, FixedMath.cos(angle));
        this.y += FixedMath.mulFix(length, FixedMath.sin(angle));
    }

    public final void subtract(int dx, int dy) {
        this.x -= dx;
        this.y -= dy;
    }

    public final void subtractVector(Vector2 other) {
        this.x -= other.x;
        this.y -= other.y;
    }

    public final void scaleBy(int factor) {
        this.x = FixedMath.mulFix(this.x, factor);
        this.y = FixedMath.mulFix(this.y, factor);
    }

    public final void divideBy(int divisor) {
        this.x = FixedMath.divFix(this.x, divisor);
        this.y = FixedMath.divFix(this.y, divisor);
    }

    /**
     * Plain integer division that truncates toward zero, unlike divideBy: 3 divided by 2 gives 1.
     */
    public final void divideAssign(int divisor) {
        this.x /= divisor;
        this.y /= divisor;
    }

    public final int length() {
        return FixedMath.sqrt(this.lengthSquared());
    }

    public final int lengthSquared() {
        return FixedMath.mulFix(this.x, this.x) + FixedMath.mulFix(this.y, this.y);
    }

    public final int angle() {
        return FixedMath.atan2(this.x, this.y);
    }

    public final int dot(Vector2 other) {
        return FixedMath.mulFix(this.x, other.x) + FixedMath.mulFix(this.y, other.y);
    }

    public final boolean equals(Object other) {
        try {
            return this.sameAs((Vector2)other);
        }
        catch (ClassCastException classCastException) {
            return false;
        }
    }

    public final boolean sameAs(Vector2 other) {
        return this == other || this.x == other.x && this.y == other.y;
    }

    /**
     * Only the integer parts are used, so vectors that differ in their fractional bits can share a
     * hash while being unequal.
     */
    public final int hashCode() {
        return this.y >> 16 << 16 | this.x >> 16;
    }

    /**
     * Orders by squared length and is positive when this vector is longer; other must be a
     * Vector2.
     */
    public final int rank(Object other) {
        return this.lengthSquared() - ((Vector2)other).lengthSquared();
    }

    /**
     * Projects point onto the segment from start to end, stores the nearest segment point in
     * closest and returns the squared distance. start and end must differ, because the squared
     * segment length is a divisor.
     */
    public static int clampOnSegment(Vector2 start, Vector2 end, Vector2 point, Vector2 closest) {
        tmpA.setDifference(end, start);
        tmpB.setQuotient(tmpA, tmpA.lengthSquared());
        tmpC.setDifference(point, start);
        // fraction is the projection parameter, 0 at start and 65536 at end. For start (0, 0), end
        // (4, 0) and point (1, 3), it is 16384, closest becomes (1, 0) and the result is 9.
        int fraction = tmpC.dot(tmpB);
        if (fraction <= 0) {
            closest.copyFrom(start);
        } else if (fraction >= 65536) {
            closest.copyFrom(end);
        } else {
            closest.setProduct(tmpA, fraction);
            closest.add(start);
        }
        tmpD.setDifference(point, closest);
        return tmpD.lengthSquared();
    }

    /**
     * Works like clampOnSegment, except that the caller supplies edge and scaledEdge, which must
     * be edge divided by its squared length; repeated queries against one edge thus skip the
     * division.
     */
    public static int clampOnEdge(Vector2 edge, Vector2 scaledEdge, Vector2 start, Vector2 point, Vector2 closest) {
        tmpC.setDifference(point, start);
        int fraction = tmpC.dot(scaledEdge);
        if (fraction <= 0) {
            closest.copyFrom(start);
        } else if (fraction >= 65536) {
            closest.setSum(edge, start);
        } else {
            closest.setProduct(edge, fraction);
            closest.add(start);
        }
        tmpD.setDifference(point, closest);
        return tmpD.lengthSquared();
    }

    /**
     * Only the first four corners are used. target is either a byte[][] indexed by row then
     * column, or a flat byte[] with width entries per row.
     */
    public static void fillPolygon(Vector2[] corners, Object target, int width, int height, byte value, boolean insetEdges) {
        Vector2.fillPolygonSpans(corners, target, width, height, value, rowMinX, rowMaxX, insetEdges);
    }

    private static void fillPolygonSpans(Vector2[] corners, Object target, int width, int height, byte value, int[] minX, int[] maxX, boolean insetEdges) {
        // Every bound starts at -1, so the fill skips any row that no edge reaches.
        int i = minX.length - 1;
        while (i >= 0) {
            minX[i] = -1;
            maxX[i] = -1;
            --i;
        }
        i = 0;
        while (i < 4) {
            int[] bounds;
            int from = i & 3;
            // The & 3 wraps edge 3 back to corner 0, closing the outline.
            int to = i + 1 & 3;
            // Horizontal edges add no row bounds.
            if (corners[from].y != corners[to].y) {
                int fromY = corners[from].y;
                int toY = corners[to].y;
                int fromX = corners[from].x;
                int toX = corners[to].x;
                // downward edges bound the left side of a row, upward edges the right side
                if (fromY > toY) {
                    bounds = minX;
                    // insetEdges moves left-bound edges up one row, and moves right-bound edges
                    // that run leftward or straight vertically one column to the left.
                    if (insetEdges) {
                        --fromY;
                        --toY;
                    }
                } else {
                    bounds = maxX;
                    if (insetEdges && fromX >= toX) {
                        --fromX;
                        --toX;
                    }
                }
                Vector2.rasterLine(bounds, fromX, fromY, toX, toY);
            }
            ++i;
        }
        // An unsupported target type is rejected only after the bounds have been computed.
        if (target instanceof byte[][]) {
            Vector2.fillRows2D((byte[][])target, width, height, value, minX, maxX);
        } else if (target instanceof byte[]) {
            Vector2.fillRowsFlat((byte[])target, width, height, value, minX, maxX);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private static void fillRows2D(byte[][] rows, int width, int height, byte value, int[] minX, int[] maxX) {
        int row = height - 1;
        while (row >= 0) {
            int left = minX[row];
            int right = maxX[row];
            // A row that lacks a bound, or whose right bound reaches width, is skipped whole
            // rather than clipped.
            if (left >= 0 && right >= 0 && right < width) {
                int column = left;
                while (column <= right) {
                    rows[row][column] = value;
                    ++column;
                }
            }
            --row;
        }
    }

    private static void fillRowsFlat(byte[] pixels, int width, int height, byte value, int[] minX, int[] maxX) {
        int row = height - 1;
        while (row >= 0) {
            int rowStart = row * width;
            int left = minX[row];
            int right = maxX[row];
            if (left >= 0 && right >= 0 && right < width) {
                int column = left;
                while (column <= right) {
                    pixels[rowStart + column] = value;
                    ++column;
                }
            }
            --row;
        }
    }

    // Bresenham line walk, storing the x coordinate reached on each row
    private static void rasterLine(int[] rowX, int startX, int startY, int endX, int endY) {
        // Walks from start to end one step at a time; on shallow lines several columns share a
        // row, and the last one written stays. From (0, 0) to (4, 2), this stores columns 1, 3 and
        // 4 for rows 0, 1 and 2.
        int column = startX;
        int row = startY;
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int error = 0;
        int stepX = 1;
        int stepY = 1;
        if (deltaX < 0) {
            stepX = -1;
            deltaX = -deltaX;
        }
        if (deltaY < 0) {
            stepY = -1;
            deltaY = -deltaY;
        }
        // Shallow lines step x on every iteration and step y when the doubled error passes deltaX.
        // Steep lines swap these roles, so each row they cross gets exactly one column.
        if (deltaY <= deltaX) {
            int doubleDeltaX = 2 * deltaX;
            int doubleDeltaY = 2 * deltaY;
            while (true) {
                rowX[row] = column;
                if (column == endX) break;
                column += stepX;
                if ((error += doubleDeltaY) > deltaX) {
                    row += stepY;
                    error -= doubleDeltaX;
                }
            }
        } else {
            int doubleDeltaY = 2 * deltaY;
            int doubleDeltaX = 2 * deltaX;
            while (true) {
                rowX[row] = column;
                if (row == endY) break;
                row += stepY;
                if ((error += doubleDeltaX) > deltaY) {
                    column += stepX;
                    error -= doubleDeltaY;
                }
            }
        }
    }
}
