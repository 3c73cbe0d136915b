// Stand-in for jzxiang pickerview's Type enum, under the shrunk name the code uses (com.jzxiang.pickerview.c.a_2;
// the library is not served by Maven Central): which fields the time picker shows.
package com.jzxiang.pickerview.c;

/**
 * The library's Type has more values than these two, each for another set of wheels.
 */
public enum a_2 {
    /** year, month, day, hour and minute */
    ALL,
    /** year, month and day */
    YEAR_MONTH_DAY
}
