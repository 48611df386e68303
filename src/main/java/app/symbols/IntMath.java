package app.symbols;

final class IntMath {

	/**
	 * Returns the least multiple of <code>pageSize</code> that is not less than <code>v</code>
	 * (for positive <code>v</code>).
	 * If the result does not fit in an <code>int</code>, returns {@link Integer#MAX_VALUE}.
	 */
	public static final int roundUp(int v, int pageSize) {
		// Truncating division makes this round up, e.g. v=10, pageSize=4 gives (9/4+1)*4 = 12. A
		// product past the int range wraps negative, which the sign test catches.
		if ((v = ((v - 1) / pageSize + 1) * pageSize) >= 0)
			return v;
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns <code>v</code> if <code> v > 0</code>, otherwise 1.
	 */
	public static final int atLeastOne(int v) {
		if (v > 0)
			return v;
		return 1;
	}

	/**
	 * Variant of {@link Math#floorMod(int, int)} that does the same as
	 *
	 * <pre><code>  q = x / y;
	 *  r = x % y;
	 *  if ((r != 0) && ((x ^ y) < 0)) {
	 *  	q--;
	 *      r += y;
	 *  }
	 *  return r;</code></pre>
	 *
	 * when <code>y >= 0</code>, and
	 *
	 * <pre><code>  return -floorMod(-x, -y);</code></pre>
	 *
	 * when <code>y < 0</code>.
	 */
	public static final int floorMod(int x, int y) {
		// A y of 0 reaches % and throws ArithmeticException.
		if (y >= 0)
			return x >= 0 ?
					x % y :
					//  (x + 1) % y lies in -(y - 1)..0, so this lies in 0..y - 1.
					(y - 1) + (x + 1) % y;
		else
			return x > 0 ? y + 1 + (x - 1) % y : x % y;
	}
}
