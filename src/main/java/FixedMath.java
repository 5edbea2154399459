/**
 * 16.16 fixed-point helpers: an int holds a value times 65536.
 */
public final class FixedMath {

    public static final int ONE = 1 << 16;
    public static final int PI = 205887;

    public static int toFixed(int value) {
        return value << 16;
    }

    public static int toInt(int fixed) {
        return fixed >> 16;
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    // sine of an angle in radians
    public static int sin(int radians) {
        return (int) (Math.sin((double) radians / ONE) * ONE);
    }
}
