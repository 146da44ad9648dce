public final class Vector2
implements Rankable {
    public int x = 0;
    public int y = 0;
    private static final Vector2 tmpA = new Vector2();
    private static final Vector2 tmpB = new Vector2();
    private static final Vector2 tmpC = new Vector2();
    private static final Vector2 tmpD = new Vector2();
    private static final int[] rowMinX = new int[128];
    private static final int[] rowMaxX = new int[128];

    public Vector2() {
    }

    public Vector2(int n, int n2) {
        this.set(n, n2);
    }

    public final void set(int n, int n2) {
        this.x = n;
        this.y = n2;
    }

    public final void copyFrom(Vector2 vector2) {
        this.x = vector2.x;
        this.y = vector2.y;
    }

    public final void setFixed(int n, int n2) {
        this.x = FixedMath.mulFix(n, FixedMath.cos(n2));
        this.y = FixedMath.mulFix(n, FixedMath.sin(n2));
    }

    public final void setSum(Vector2 vector2, Vector2 vector22) {
        this.x = vector2.x + vector22.x;
        this.y = vector2.y + vector22.y;
    }

    public final void setDifference(Vector2 vector2, Vector2 vector22) {
        this.x = vector2.x - vector22.x;
        this.y = vector2.y - vector22.y;
    }

    public final void setScaled(Vector2 vector2, int n) {
        this.x = FixedMath.divFix(vector2.x, n);
        this.y = FixedMath.divFix(vector2.y, n);
    }

    private void setScaledInverse(Vector2 vector2, int n) {
        this.x = FixedMath.mulFix(vector2.x, n);
        this.y = FixedMath.mulFix(vector2.y, n);
    }

    public final void translate(int n, int n2) {
        this.x += n;
        this.y += n2;
    }

    public final void add(Vector2 vector2) {
        this.x += vector2.x;
        this.y += vector2.y;
    }

    public final void addFixed(int n, int n2) {
        this.x += FixedMath.mulFix(n, FixedMath.cos(n2));
        this.y += FixedMath.mulFix(n, FixedMath.sin(n2));
    }

    public final void subtract(int n, int n2) {
        this.x -= n;
        this.y -= n2;
    }

    public final void subtractVector(Vector2 vector2) {
        this.x -= vector2.x;
        this.y -= vector2.y;
    }

    public final void scaleBy(int n) {
        this.x = FixedMath.mulFix(this.x, n);
        this.y = FixedMath.mulFix(this.y, n);
    }

    public final void divideBy(int n) {
        this.x = FixedMath.divFix(this.x, n);
        this.y = FixedMath.divFix(this.y, n);
    }

    public final void divideAssign(int n) {
        this.x /= n;
        this.y /= n;
    }

    public final int length() {
        return FixedMath.sqrt(this.lengthSquared());
    }

    public final int lengthSquared() {
        return FixedMath.mulFix(this.x, this.x) + FixedMath.mulFix(this.y, this.y);
    }

    public final int manhattanLength() {
        return FixedMath.atan2(this.x, this.y);
    }

    public final int dot(Vector2 vector2) {
        return FixedMath.mulFix(this.x, vector2.x) + FixedMath.mulFix(this.y, vector2.y);
    }

    public final boolean equals(Object object) {
        try {
            return this.sameAs((Vector2)object);
        }
        catch (ClassCastException classCastException) {
            return false;
        }
    }

    public final boolean sameAs(Vector2 vector2) {
        return this == vector2 || this.x == vector2.x && this.y == vector2.y;
    }

    public final int hashCode() {
        return this.y >> 16 << 16 | this.x >> 16;
    }

    public final int rank(Object object) {
        return this.lengthSquared() - ((Vector2)object).lengthSquared();
    }

    public static int clampOnSegment(Vector2 vector2, Vector2 vector22, Vector2 vector23, Vector2 vector24) {
        tmpA.setDifference(vector22, vector2);
        tmpB.setScaled(tmpA, tmpA.lengthSquared());
        tmpC.setDifference(vector23, vector2);
        int n = tmpC.dot(tmpB);
        if (n <= 0) {
            vector24.copyFrom(vector2);
        } else if (n >= 65536) {
            vector24.copyFrom(vector22);
        } else {
            vector24.setScaledInverse(tmpA, n);
            vector24.add(vector2);
        }
        tmpD.setDifference(vector23, vector24);
        return tmpD.lengthSquared();
    }

    public static int clampOnEdge(Vector2 vector2, Vector2 vector22, Vector2 vector23, Vector2 vector24, Vector2 vector25) {
        tmpC.setDifference(vector24, vector23);
        int n = tmpC.dot(vector22);
        if (n <= 0) {
            vector25.copyFrom(vector23);
        } else if (n >= 65536) {
            vector25.setSum(vector2, vector23);
        } else {
            vector25.setScaledInverse(vector2, n);
            vector25.add(vector23);
        }
        tmpD.setDifference(vector24, vector25);
        return tmpD.lengthSquared();
    }

    public static void fillPolygon(Vector2[] vector2Array, Object object, int n, int n2, byte by, boolean bl) {
        Vector2.fillPolygonSpans(vector2Array, object, n, n2, by, rowMinX, rowMaxX, bl);
    }

    private static void fillPolygonSpans(Vector2[] vector2Array, Object object, int n, int n2, byte by, int[] nArray, int[] nArray2, boolean bl) {
        int n3 = nArray.length - 1;
        while (n3 >= 0) {
            nArray[n3] = -1;
            nArray2[n3] = -1;
            --n3;
        }
        n3 = 0;
        while (n3 < 4) {
            int[] n4;
            int n6 = n3 & 3;
            int n7 = n3 + 1 & 3;
            if (vector2Array[n6].y != vector2Array[n7].y) {
                int n8 = vector2Array[n6].y;
                int n9 = vector2Array[n7].y;
                int n10 = vector2Array[n6].x;
                int n11 = vector2Array[n7].x;
                // downward edges bound the left side of a row, upward edges the right side
                if (n8 > n9) {
                    n4 = nArray;
                    if (bl) {
                        --n8;
                        --n9;
                    }
                } else {
                    n4 = nArray2;
                    if (bl && n10 >= n11) {
                        --n10;
                        --n11;
                    }
                }
                Vector2.rasterLine(n4, n10, n8, n11, n9);
            }
            ++n3;
        }
        if (object instanceof byte[][]) {
            Vector2.fillRows2D((byte[][])object, n, n2, by, nArray, nArray2);
        } else if (object instanceof byte[]) {
            Vector2.fillRowsFlat((byte[])object, n, n2, by, nArray, nArray2);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private static void fillRows2D(byte[][] byArray, int n, int n2, byte by, int[] nArray, int[] nArray2) {
        int n3 = n2 - 1;
        while (n3 >= 0) {
            int n4 = nArray[n3];
            int n5 = nArray2[n3];
            if (n4 >= 0 && n5 >= 0 && n5 < n) {
                int n6 = n4;
                while (n6 <= n5) {
                    byArray[n3][n6] = by;
                    ++n6;
                }
            }
            --n3;
        }
    }

    private static void fillRowsFlat(byte[] byArray, int n, int n2, byte by, int[] nArray, int[] nArray2) {
        int n3 = n2 - 1;
        while (n3 >= 0) {
            int n4 = n3 * n;
            int n5 = nArray[n3];
            int n6 = nArray2[n3];
            if (n5 >= 0 && n6 >= 0 && n6 < n) {
                int n7 = n5;
                while (n7 <= n6) {
                    byArray[n4 + n7] = by;
                    ++n7;
                }
            }
            --n3;
        }
    }

    // Bresenham line walk, storing the x coordinate reached on each row
    private static void rasterLine(int[] nArray, int n, int n2, int n3, int n4) {
        int n5 = n;
        int n6 = n2;
        int n7 = n3 - n;
        int n8 = n4 - n2;
        int n9 = 0;
        int n10 = 1;
        int n11 = 1;
        if (n7 < 0) {
            n10 = -1;
            n7 = -n7;
        }
        if (n8 < 0) {
            n11 = -1;
            n8 = -n8;
        }
        if (n8 <= n7) {
            int n12 = 2 * n7;
            int n13 = 2 * n8;
            while (true) {
                nArray[n6] = n5;
                if (n5 == n3) break;
                n5 += n10;
                if ((n9 += n13) > n7) {
                    n6 += n11;
                    n9 -= n12;
                }
            }
        } else {
            int n14 = 2 * n8;
            int n15 = 2 * n7;
            while (true) {
                nArray[n6] = n5;
                if (n6 == n4) break;
                n6 += n11;
                if ((n9 += n15) > n8) {
                    n5 += n10;
                    n9 -= n14;
                }
            }
        }
    }

    static {
        new Vector2();
    }
}
