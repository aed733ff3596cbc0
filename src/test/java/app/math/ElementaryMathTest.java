package app.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** atan and ln, which CLDC lacks, against java.lang.Math. */
public class ElementaryMathTest {

    @Test
    public void atanMatchesMathOverItsReductions() {
        // below pi/12, reduced by pi/6 steps, inverted above 1, negative
        for (double x : new double[] {0, 0.1, 0.26, 0.5, 1, 1.7, 10, 1e6, -0.3, -5}) {
            assertEquals("atan " + x, Math.atan(x), ElementaryMath.atan(x), 1e-8);
        }
    }

    @Test
    public void lnMatchesMathAndIsNaNOutsideItsDomain() {
        for (double x : new double[] {1e-9, 0.3, 0.5, 1, 2, Math.E, 1e9}) {
            assertEquals("ln " + x, Math.log(x), ElementaryMath.ln(x), 1e-12 * Math.max(1, Math.abs(Math.log(x))));
        }
        assertTrue(Double.isNaN(ElementaryMath.ln(0)));
        assertTrue(Double.isNaN(ElementaryMath.ln(-1)));
    }
}
