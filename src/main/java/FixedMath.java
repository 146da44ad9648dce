/*
 * Integer fixed-point math on 16.16 values, with angles of 256 units per turn. The static
 * initializer fills the sine table first, then derives shift and the inverse-tangent table from
 * sin and cos, because atan and atan2 read those results. Products, quotients, roots and random
 * scaling widen to long before returning to 16.16.
 */
import java.util.Random;

public final class FixedMath {
    // Quarter-wave sine in 16.16 fixed point; a full turn is 256 angle units
    private static final int[] sineTable = new int[65];
    private static final byte[] segmentTable;
    private static final int segmentCount;
    private static final int shift;
    private static Random random;

    /**
     * The 64-bit product keeps its high bits before 16 fraction bits are dropped: 2.0 times 1.5 is
     * 131072 * 98304 >> 16 = 196608, or 3.0.
     */
    public static int mulFix(int a, int b) {
        return (int)((long)a * (long)b >> 16);
    }

    /**
     * Equal to (a << 16) / b in 64 bits, so 1.0 / 2.0 gives 32768; a zero b throws
     * ArithmeticException from the long division.
     */
    public static int divFix(int a, int b) {
        return (int)(((long)a << 32) / (long)b >> 16);
    }

    public static int sin(int angle) {
        // Masking folds negative angles too, so -64 becomes 192 and returns -sineTable[64], the
        // quarter-turn peak negated.
        if ((angle &= 255) < 128) {
            if (angle < 64) {
                return sineTable[angle];
            } else {
                return sineTable[128 - angle];
            }
        } else {
            if (angle < 192) {
                return -sineTable[angle - 128];
            } else {
                return -sineTable[256 - angle];
            }
        }
    }

    public static int cos(int angle) {
        if ((angle &= 255) < 128) {
            if (angle < 64) {
                return sineTable[64 - angle];
            } else {
                return -sineTable[angle - 64];
            }
        } else {
            if (angle < 192) {
                return -sineTable[192 - angle];
            } else {
                return sineTable[angle - 192];
            }
        }
    }

    private static int tangent(int angle) {
        return (int)(((long)sin(angle) << 32) / (long)cos(angle) >> 16);
    }

    private static int atan(int ratio) {
        int index;
        // Adds half of 1 << shift to round the ratio to table resolution; magnitudes at or past
        // segmentCount clamp to 63, and negative ratios mirror the positive lookup.
        if ((index = ratio + (1 << shift - 1) >> shift) < 0) {
            return index <= -segmentCount ? -63 : -segmentTable[-index];
        } else {
            return index >= segmentCount ? 63 : segmentTable[index];
        }
    }

    public static int atan2(int a, int b) {
        // Dividing by abs(b) + 1 keeps the divisor nonzero, and the signs then pick the half-turn:
        // b < 0 with a > 0 turns an atan of 32 into 96, and b == 0 gives 64 for positive a,
        // otherwise -64.
        int angle = atan((int)(((long)a << 32) / (abs(b) + 1) >> 16));
        if (b > 0) {
            return angle;
        } else if (b < 0) {
            return a < 0 ? -128 - angle : (a > 0 ? 128 - angle : 128);
        } else {
            return a > 0 ? 64 : -64;
        }
    }

    public static int octagonalDistance(int x, int y, int cx, int cy) {
        int ax = cx - x;
        if (ax < 0) {
            ax = -ax;
        }

        int ay = cy - y;
        if (ay < 0) {
            ay = -ay;
        }

        // Sum of the axis gaps minus half the smaller one: from (0, 0) to (3, 4) it gives 7 - 1 =
        // 6.
        return ax + ay - ((ax > ay ? ay : ax) >> 1);
    }

    public static int sqrt(int a) {
        if (a <= 0) {
            return 0;
        } else {
            long result;
            int bit = 1073741824;
            // Digit-by-digit root that doubles the remainder each step instead of shifting the
            // trial bit, leaving twice the root in result; sqrt(262144), which is 4.0, returns
            // 131072, or 2.0.
            for(result = 0L; bit >= 256; bit >>= 1) {
                long temp = result | (long)bit;
                if ((long)a >= temp) {
                    a = (int)((long)a - temp);
                    result = temp + (long)bit;
                }

                a <<= 1;
            }

            return (int)(result >> 8);
        }
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int mod(int a, int b) {
        int r = a % b;
        // mod(-3, 8) gives 5 rather than -3.
        return r < 0 ? b + r : r;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }

        // The upper 16 bits form a 16.16 fraction in [0, 1), which randomFixed scales to [0, a)
        // for positive a.
        return random.nextInt() >>> 16;
    }

    public static int randomFixed(int a) {
        return (int) ((long) nextRandom() * a >> 16);
    }

    static {
        sineTable[0] = 0;
        sineTable[1] = 26350943;

        // Chebyshev recurrence in 2.30 fixed point, then rounded down to 16.16
        for(int i = 2; i < 65; ++i) {
            sineTable[i] = (int)((long)sineTable[i - 1] * 2146836866L >> 30) - sineTable[i - 2];
        }

        int i;
        for(i = 0; i < 65; ++i) {
            // Adding 8192, half of 1 << 14, rounds each 2.30 entry to nearest as 14 bits are
            // dropped.
            sineTable[i] = sineTable[i] + 8192 >> 14;
        }

        // Smallest shift that makes neighbouring tangent steps collapse
        int bits = 0;
        int low = tangent(0);
        int high = tangent(1);
        while (bits < 32 && (high >>= 1) > (low >>= 1)) {
            ++bits;
        }

        shift = bits;
        int[] values = new int[64];

        for(i = 0; i < 64; ++i) {
            values[i] = tangent(i) >> bits;
        }

        // Inverse tangent lookup: scaled tangent value -> angle
        segmentCount = values[63];
        segmentTable = new byte[segmentCount];

        // values[63] bounds the table, and each scaled tangent from values[j] to values[j + 1] - 1
        // maps back to angle j.
        for(byte j = 0; j < 63; ++j) {
            int from = values[j];
            int to = values[j + 1];

            for(int c = from; c < to; ++c) {
                segmentTable[c] = j;
            }
        }

        random = null;
    }
}
