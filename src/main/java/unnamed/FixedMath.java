/*
 * Integer fixed-point arithmetic with 10 fractional bits, so 1024 stands for 1.0. Products and
 * squares are widened to long before being shifted back down by 10, which keeps intermediate
 * results from overflowing int. On top of multiply, divide and square root it builds 2-D vector
 * helpers (dot, cross, length, inverse length) and two cheap length estimates. A shared Random
 * serves ranged integer picks.
 */
package unnamed;

import java.util.Random;

public final class FixedMath
{
    public static final Random RANDOM = new Random();

    public static final int toFixed(int i)
    {
        // Shifting by 10 multiplies by 1024, e.g. 3 becomes 3072, which is 3.0.
        return i << 10;
    }

    public static final int mulFixed(int i0, int i1)
    {
        // Example: 1.5 * 2.0 is 1536 * 2048 = 3145728, and shifting right by 10 gives 3072 = 3.0.
        return (int)(((long)i0 * i1) >> 10);
    }

    public static final int divFixed(int i0, int i1)
    {
        // The numerator is raised by 10 bits before dividing so the quotient keeps its fraction; a
        // zero divisor throws ArithmeticException.
        return (int)((((long)i0) << 10) / i1);
    }

    /**
     * Digit-by-digit integer square root: each pass tries the next bit pair of the root and
     * subtracts when it fits.
     */
    public static final int sqrtFixed(int value)
    {
        int root = 0;
        int remainder = value;
        int place = 1 << 30; //The second-to-top bit is set

        // "place" starts at the highest power of four <= the argument.
        do {
            int turn = root + place;
            root >>= 1; // shift right
            if (turn <= remainder) {
                remainder -= turn;
                root += place;
            }
            place >>= 2;
        } while (place != 0);
        // Rounds to nearest: the root is bumped when the leftover exceeds it.
        if (root < remainder) root++;
        // The square root of a 10-bit fixed value has 5 fractional bits, so shifting by 5 restores
        // 10; e.g. 4096 (4.0) gives root 64, returned as 2048 (2.0).
        return root << 5;
    }

    public static final int randomRange(int a, int b)
    {
        // Returns a when the bounds match; otherwise the result lies in [a, b) for b > a.
        return (b == a) ? a : (a + Math.abs(RANDOM.nextInt()) % (b - a));
    }

    public static final int dotFixed(int x0, int y0, int x1, int y1)
    {
        return (int)(((long)x0 * x1 + (long)y0 * y1) >> 10);
    }

    public static final int cross(int x0, int y0, int x1, int y1)
    {
        // 2-D cross product: positive when (x1, y1) lies clockwise of (x0, y0) on screen.
        return (int)(((long)x0 * y1 - (long)y0 * x1) >> 10);
    }

    public static final int lengthSquaredFixed(int x, int y)
    {
        // Returns the squared length as a fixed value without taking the root.
        return (int)(((long)x * x + (long)y * y) >> 10);
    }

    public static final int lengthFixed(int x, int y)
    {
        int v = (int)(((long)x * x + (long)y * y) >> 10);
        return sqrtFixed(v);
    }

    public static final int invLengthFixed(int x, int y)
    {
        int v = (int)(((long)x * x + (long)y * y) >> 10);
        // toFixed(1024) is 1.0 squared in fixed units, so dividing by the fixed length yields
        // 1/length; e.g. length 2048 (2.0) gives 512 (0.5). A zero length throws
        // ArithmeticException.
        return toFixed(1024) / sqrtFixed(v);
    }

    public static final int invApproxLength(int x, int y)
    {
        // alpha Max + Beta Min algorithm
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int min;
        int max;
        if (x < y) {
            min = x;
            max = y;
        } else {
            min = y;
            max = x;
        }
        // Shift sums weight max by 246/256 (about 0.96) and min by 102/256 (about 0.40); e.g. (3,
        // 4) gives 984 + 306 = 1290, shifted down to 5.
        int dist = (max << 8) + (max << 3) - (max << 4) - (max << 1)
            + (min << 7) - (min << 5) + (min << 3) - (min << 1);
        // Divides 1.0 squared by the estimate to get its fixed inverse; throws when the estimate
        // is below one unit, such as for a zero vector.
        return toFixed(1024) / (dist >> 8);
    }

    public static final int approxLength(int x, int y)
    {
        // alpha Max + Beta Min algorithm
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int min;
        int max;
        if (x < y) {
            min = x;
            max = y;
        } else {
            min = y;
            max = x;
        }
        int dist = (max << 8) + (max << 3) - (max << 4) - (max << 1)
            + (min << 7) - (min << 5) + (min << 3) - (min << 1);
        // The estimate is returned in the same units as the inputs.
        return dist >> 8;
    }
}
