/*
 * Evaluates dimension expressions with ExpressionParser.evalNumeric. One DimensionResolver serves
 * both as the unit resolver and, through getVariableResolver, as the resolver for names such as
 * a4width, and every result is in points. Error messages are compared in full, and
 * findClosestPaperSize is checked for both orientations.
 */
package com.torberex.pxml.util.expressionparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Dimension expressions as the layout evaluates them: units after numbers, paper sizes
 * ("a4width"), arithmetic and functions, all in points; and the errors for an unknown unit and
 * extra text.
 */
public class DimensionExpressionTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a new resolver.
     */
    final DimensionResolver units = new DimensionResolver();

    double eval(String expr) throws ExpressionException {
        return ExpressionParser.evalNumeric(expr, units, units.getVariableResolver());
    }

    @Test
    public void unitsAndPaperSizesGivePoints() throws Exception {
        // 2cm is 2 / 2.54 * 72 = 56.6929 points, with or without a space before the unit.
        assertEquals(56.6929, eval("2cm"), 1e-4);
        assertEquals(56.6929, eval("2 cm"), 1e-4);
        // 1in is 72 points and 2*3pt is 6, giving 78, so multiplication binds before addition.
        assertEquals(78.0, eval("1in + 2*3pt"), 1e-9);
        // A4 width 210 mm is 595.2756 points and its length 297 mm is 841.8898.
        assertEquals(595.2756, eval("a4width"), 1e-4);
        assertEquals(841.8898, eval("a4length"), 1e-4);
        assertEquals(73.7008, eval("a10width"), 1e-4); // the longest alias wins: not a1
        assertEquals(612.0, eval("letterwidth"), 1e-9);
    }

    @Test
    public void arithmeticAndFunctions() throws Exception {
        // 595.2756 / 2 - 28.3465 = 269.2913.
        assertEquals(269.2913, eval("a4width/2 - 1cm"), 1e-4);
        // The unit binds to the 3 alone: (1+2) times 3cm is 9cm, 255.1181 points.
        assertEquals(255.1181, eval("(1+2)*3cm"), 1e-4);
        assertEquals(-8.5039, eval("-3mm"), 1e-4);
        // max compares values already in points: 1cm is 28.3465, 5mm is 14.1732.
        assertEquals(28.3465, eval("max(1cm, 5mm)"), 1e-4);
        assertEquals(8.0, eval("sqrt(16)*2"), 1e-9);
    }

    @Test
    public void unknownUnitAndExtraTextFail() {
        try {
            eval("2furlong");
            fail();
        } catch (ExpressionException e) {
            // The whole message is compared, code and quotes included, so any rewording fails this
            // test.
            assertEquals("(GS-35466) Unknown PXML unit \"furlong\"", e.getMessage());
        }
        try {
            eval("1 )");
            fail();
        } catch (ExpressionException e) {
            assertEquals("(GS-35410) Unexpected extra text ')' at end of PXML expression \"1 )\"", e.getMessage());
        }
    }

    @Test
    public void closestPaperSizeIgnoresOrientation() {
        // 842 by 595 and 595 by 842 both resolve to isoa4, whose first alias is checked.
        assertEquals("isoa4", DimensionResolver.findClosestPaperSize(842, 595).aliases[0]);
        assertEquals("isoa4", DimensionResolver.findClosestPaperSize(595, 842).aliases[0]);
    }
}
