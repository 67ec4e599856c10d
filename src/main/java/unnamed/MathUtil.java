/*
 * Static number helpers: int to decimal text, double to int with truncation toward zero (-2.7
 * gives -2), and sine and cosine of angles given in degrees.
 */
package unnamed;

public final class MathUtil {

    public static String intToString(int j) {

        return new Integer(j).toString();

    }

    public static int doubleToInt(double f) {

        return new Double(f).intValue();

    }

    public static double sinDegrees(double theta) {

        return Math.sin(Math.toRadians(theta));

    }

    public static double cosDegrees(double theta) {

        return Math.cos(Math.toRadians(theta));

    }

}
