/*
 * Static debug and error log calls for the input library. Each takes a tag and a message.
 */
package com.zenlelor.input;

class NwicLog
{
    public static void d(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }
}
