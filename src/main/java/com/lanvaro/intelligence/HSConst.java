/*
 * Holds one shared, mutable static delay value, 10000 by default.
 */
package com.lanvaro.intelligence;

public class HSConst {

    public static int delayTime = 10000;

}
