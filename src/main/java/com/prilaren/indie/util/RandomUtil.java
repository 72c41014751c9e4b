/*
 * Returns a random int between two bounds given in either order, both inclusive; e.g. randomInt(5,
 * 2) yields 2 to 5.
 */
package com.prilaren.indie.util;

import java.util.Random;

public class RandomUtil {

    private static final Random random = new Random();

    public static int randomInt(int num1, int num2) {
        int first, last;
        if (num2 >= num1) {
            first = num1;
            last = num2;
        } else {
            first = num2;
            last = num1;
        }
        return random.nextInt(last - first + 1) + first;
    }
}
