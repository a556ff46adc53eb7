/*
 * Integer fixed-point math with 10 fraction bits (1.0 is 0x400), with angles as degrees in that
 * scale. sin and cos fold every quadrant onto one quarter-wave table, and atan2 reflects a
 * rational approximation by octant. sqrt builds its root bit by bit in two public static fields
 * that each call overwrites.
 */
package unnamed;

public final class MathUtil {
    // sine for 0..90 degrees, scaled by 1024
    public static final int[] sinTable = {
        0x0000, 0x0011, 0x0023, 0x0035, 0x0047, 0x0059, 0x006B, 0x007C,
        0x008E, 0x00A0, 0x00B1, 0x00C3, 0x00D4, 0x00E6, 0x00F7, 0x0109,
        0x011A, 0x012B, 0x013C, 0x014D, 0x015E, 0x016E, 0x017F, 0x0190,
        0x01A0, 0x01B0, 0x01C0, 0x01D0, 0x01E0, 0x01F0, 0x01FF, 0x020F,
        0x021E, 0x022D, 0x023C, 0x024B, 0x0259, 0x0268, 0x0276, 0x0284,
        0x0292, 0x029F, 0x02AD, 0x02BA, 0x02C7, 0x02D4, 0x02E0, 0x02EC,
        0x02F8, 0x0304, 0x0310, 0x031B, 0x0326, 0x0331, 0x033C, 0x0346,
        0x0350, 0x035A, 0x0364, 0x036D, 0x0376, 0x037F, 0x0388, 0x0390,
        0x0398, 0x03A0, 0x03A7, 0x03AE, 0x03B5, 0x03BB, 0x03C2, 0x03C8,
        0x03CD, 0x03D3, 0x03D8, 0x03DD, 0x03E1, 0x03E5, 0x03E9, 0x03ED,
        0x03F0, 0x03F3, 0x03F6, 0x03F8, 0x03FA, 0x03FC, 0x03FD, 0x03FE,
        0x03FF, 0x03FF, 0x0400
    };
    public static int sqrtRadicand;
    public static int sqrtRoot;

    // fixed-point with 10 fractional bits
    public static int toFixed(int n) {
        return n << 10;
    }

    /**
     * The fraction is padded and cut to four digits, read as ten-thousandths and rescaled. For
     * "-0.5" the whole part is 0 and the fraction 5000, so (5000 << 10) / 10000 = 512, which is
     * returned as -512. Digits past the fourth are truncated.
     */
    public static int parseFixed(String s) {
        int negFlag = 0;
        if (s.charAt(0) == '-') {
            negFlag = 1;
        }
        int dot = s.indexOf('.');
        if (dot == -1) {
            return toFixed(Integer.parseInt(s));
        }
        String fraction = new StringBuffer().append(s.substring(dot + 1, s.length())).append("0000").toString();
        if (fraction.length() > 4) {
            fraction = fraction.substring(0, 4);
        }
        // The sign is skipped here and applied at the end, since "-0" would parse as 0 and lose
        // it.
        int whole = Integer.parseInt(s.substring(negFlag, dot));
        int tenThousandths = Integer.parseInt(fraction);
        int result = toFixed(whole) + toFixed(tenThousandths) / 10000;
        if (negFlag == 1) {
            return -result;
        }
        return result;
    }

    public static int abs(int n) {
        if (n > 0) {
            return n;
        }
        return -n;
    }

    /**
     * Widening to long keeps the product from overflowing before the shift, so 0x800 (2.0) times
     * 0x600 (1.5) gives 0xC00 (3.0).
     */
    public static int fixedMul(int a, int b) {
        long product = (long) a * b;
        return (int) (product >> 10);
    }

    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 10) / b);
    }

    /**
     * Keeps bit shift of the root if its enlarged square still fits in the remaining radicand.
     * sqrtRoot holds the root doubled, hence 2 << shift.
     */
    private static void sqrtStep(int shift) {
        int diff = sqrtRoot + (1 << shift);
        if (sqrtRadicand >= diff << shift) {
            sqrtRadicand -= diff << shift;
            sqrtRoot |= 2 << shift;
        }
    }

    /**
     * sqrtRoot ends at twice the integer root of the raw value, and the shift by 4 makes that 32
     * times, the root of 1024. So 0x400 (1.0) leaves sqrtRoot at 64 and returns 0x400.
     */
    public static int sqrt(int n) {
        sqrtRadicand = n;
        sqrtRoot = 0;
        sqrtStep(15);
        sqrtStep(14);
        sqrtStep(13);
        sqrtStep(12);
        sqrtStep(11);
        sqrtStep(10);
        sqrtStep(9);
        sqrtStep(8);
        sqrtStep(7);
        sqrtStep(6);
        sqrtStep(5);
        sqrtStep(4);
        sqrtStep(3);
        sqrtStep(2);
        sqrtStep(1);
        sqrtStep(0);
        return sqrtRoot << 4;
    }

    // angle in fixed-point degrees
    public static int sin(int n) {
        if (n < 0) {
            return -sin(-n);
        }
        int degrees = (n >> 10) % 360;
        // Other quadrants mirror onto indexes 0 to 90: 100 degrees reads index 80, 200 reads minus
        // index 20, and 300 reads minus index 60.
        switch (degrees / 90) {
            case 0:
                return sinTable[degrees];
            case 1:
                return sinTable[90 - (degrees - 90)];
            case 2:
                return -sinTable[degrees - 180];
            case 3:
                return -sinTable[90 - (degrees - 270)];
        }
        return 0;
    }

    public static int cos(int n) {
        return sin(n + 0x16800);
    }

    // returns fixed-point degrees in [0, 360)
    public static int atan2(int y, int x) {
        int absX = abs(x);
        int absY = abs(y);
        if (y == 0) {
            if (x >= 0) {
                return 0;
            }
            return 0x2D000;
        }
        int ratio;
        if (absX < absY) {
            ratio = fixedDiv(absX, absY);
        } else {
            ratio = fixedDiv(absY, absX);
        }
        int ratioSq = fixedMul(ratio, ratio);
        int angle = fixedMul(ratio, 0x269 - fixedMul(0x34, ratioSq) + fixedDiv(0x23C, ratioSq + 0x5A2));
        // From here 0x648 acts as a quarter turn: angles above the diagonal reflect from it, the
        // left half reflects from 0xC90, and the lower half is negated.
        if (absY >= absX) {
            angle = 0x648 - angle;
        }
        if (x < 0) {
            angle = 0xC90 - angle;
        }
        if (y < 0) {
            angle = -angle;
        }
        // Rescales so that 0x648 becomes 0x16800 (90 degrees), then wraps. Java's % keeps the
        // sign, so x = 0 with y < 0 gives -0x16800, which is lifted to 0x43800 (270 degrees).
        angle = fixedDiv(fixedMul(angle, 0x16800), 0x648) % 0x5A000;
        if (angle < 0) {
            angle += 0x5A000;
        }
        return angle;
    }

    public static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static int sign(int n) {
        if (n < 0) {
            return -1;
        }
        return 1;
    }
}
