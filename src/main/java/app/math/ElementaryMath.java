/*
 * Computes arctangent and natural logarithm with plain arithmetic alone. atan folds its argument
 * by sign, by reciprocal and by repeated pi/6 steps before a fixed rational approximation. ln maps
 * its argument into (0, 1] before a scaled odd-power series.
 */
package app.math;

public final class ElementaryMath {
	public static double atan(double x) {
		int reductions = 0;
		boolean inverted = false;
		boolean negative = false;
		double result;
		if (x < 0.0D) {
			x = -x;
			negative = true;
		}
		if (x > 1.0D) {
			x = 1.0D / x;
			inverted = true;
		}
		// Reduce the argument below pi/12, each step taking pi/6 off the angle.
		while (x > 0.2617993877991494D) {
			reductions++;
			// Applies tan(a - pi/6) = (sqrt(3)t - 1) / (t + sqrt(3)); for example x = 1 gives
			// about 0.268, then about -0.268, and the final result -pi/12 + 2·pi/6 = pi/4.
			x = (1.7320508075688772D * x - 1.0D) * (1.0D / (x + 1.7320508075688772D));
		}
		double xSquared = x * x;
		result = 0.6031057900000000D + 0.5591370900000000D / (xSquared + 1.4087812000000000D) - 0.0516045400000000D * xSquared;
		result *= x;
		while (reductions > 0) {
			result += 0.5235987755982988D;
			reductions--;
		}
		if (inverted) {
			// For positive x, atan(1/x) = pi/2 - atan(x).
			result = 1.5707963267948966D - result;
		}
		if (negative) {
			result = -result;
		}
		return result;
	}

	private static double lnCore(double x) {
		double result;
		if (x > 0.0D) {
			double ln2 = 0.6931471805599453D;
			double sum = 0.0D;
			int i = 0;
			long l = 1;
			int j;
			// Scale into (0.5, 1] and use ln(y) = 2 * atanh((y - 1) / (y + 1)).
			while ((x > 0.0D) && (x <= 1.0D)) {
				x *= 2.00000000D;
				i++;
			}
			x /= 2.0D;
			// The loop stops one doubling past the target, in (1, 2], so halving leaves x in (0.5,
			// 1] with i as the net count; 0.25 ends at 1.0 with i = 2, giving -2·ln2.
			i--;
			double ratio = (x - 1.0D) / (x + 1.0D);
			double ratioSquared = (ratio * ratio);
			x = ratio;
			// Sums ratio^l / l over odd l from 1 to 49, which is 25 terms.
			while (l < 50L) {
				sum += x / l;
				x *= ratioSquared;
				l += 2L;
			}
			sum *= 2.00000000D;
			for (j = 0; j < i; j++) {
				sum += -ln2;
			}
			result = sum;
		} else {
			result = Double.NaN;
		}
		return result;
	}

	public static double ln(double x) {
		double result;
		if (x > 0.0D) {
			double inverse;
			if (x == 1.00000000D) {
				result = 0.0D;
			} else {
				// ln(x) = -ln(1/x), so lnCore only receives values in (0, 1).
				if (x > 1.00000000D) {
					inverse = 1.0D / x;
					result = -ElementaryMath.lnCore(inverse);
				} else {
					result = ElementaryMath.lnCore(x);
				}

			}
		} else {
			result = Double.NaN;
		}

		return result;
	}
}
