package unnamed;

public final class FixedMath {
	
	/**
	 * Lookup table for the trigonometric methods. A full circle is
	 * subdivided into 2048 values, which are scaled by 2^16.
	 */
	private final static int[] COS_TABLE   = new int[2048]; 
	private final static int[] ACOS_TABLE = new int[513];
	
	static {
		// The table is calculated using the recursive formula
		//
		//   t[i] = 2 cos(h) t[i-1] - t[i-2]

		COS_TABLE[0] = 1 << 30; // 1*2^30
		// The recurrence uses 2cos(h) at 2^30 scale, so ">> 29" multiplies by 2. Only the first
		// quarter is computed; the rest is mirrored.
		COS_TABLE[1] = 1073736771; // = cos(PI/1024)*2^30
		for (int i=2; i<512; i++)
			COS_TABLE[i] = (int)(((long) COS_TABLE[1] * COS_TABLE[i-1] >> 29) - COS_TABLE[i-2]);
		
		// The quarter circle is forced to an exact zero.
		COS_TABLE[512] = 0;
		for (int i = 0; i < 512; i++)
			COS_TABLE[1024-i] = - COS_TABLE[i];
		for (int i = 1; i < 1024; i++)
			COS_TABLE[2048-i] = + COS_TABLE[i];
		
		// down-scale by 2^14
		for (int i=0; i<2048; i++)
			COS_TABLE[i] >>= 14;
		
		// inverse lookup table
		for (int i = 0; i <= 1024; i++)
			ACOS_TABLE[256+(COS_TABLE[i]>>8)] = i;
	}
	
	public static int abs(int x) {
		return x >= 0 ? x : -x;
	}
	
	public static int signum(int x) {
		return x >= 0 ? 1 : -1;
	}
	
	public static int min(int a, int b) {
		return a <= b ? a : b;
	}
	
	public static int max(int a, int b) {
		return a >= b ? a : b;
	}
	public static int clamp(int val, int min, int max) {
		return val < min ? min : val > max ? max : val;
	}
	
	public static int mod(int a, int b) {
		long k;
		// The result takes the sign of b; mod(-3, 5) is 2. The long keeps k*b from overflowing.
		if ((k = a % b) * b < 0)
			k += b;
		return (int) k;
	}
	
	public static int ceilLog2 (int a) {
		if (a <= 0)
			throw new ArithmeticException();
		else {
			int b = 0;
			while ((1 << b) < a)
				++b;
			return b;
		}
	}
	
	/**
	 * Looks up the table value for an angle, 2048 units being a full circle
	 */
	public static int cos(int idx) {
		// The mask wraps any int, negatives included, into 0..2047.
		return COS_TABLE[idx & 0x07ff]; // track individual cycles
	}

	/**
	 * Looks up the table value for an angle shifted back by a quarter circle
	 */
	public static int sin(int idx) {
		return COS_TABLE[(idx-512) & 0x07ff];
	}
	
	
	/**
	 * Looks up the angle for a value bounded by +/- 65536
	 */
	public static int acos(int value) {
		if (value < -65536 || value > 65536)
			throw new ArithmeticException();
		return ACOS_TABLE[256+(value>>8)];
	}
	
	/**
	 * Calculates the square root of <code>in</code> using the Newton-Raphson
	 * method using only integer operations.
	 */
	public static int sqrt (int in) {
		if (in < 0)
			throw new ArithmeticException();
		// Shifting by 16 keeps the root in 2^16 scale. For example, 4<<16 gives 131072, which is
		// 2.0.
		return (int) isqrt(((long)in) << 16);
	}
	
	private static long isqrt (long in) {
		// sqrt of zero is zero
		if (in == 0L) return 0L;
		
		// repeat the Newton step until the guess stops falling: it is then the floor root
		long guess = 1L, next;
		// Stops when the step repeats or moves up by one, which is where it swings between the
		// floor root and the next value.
		while ((next = (in / guess + guess) >> 1L) != guess && next != guess + 1L)
			guess = next;
		
		return guess;
	}
	
	
	
	private FixedMath() { }
}
