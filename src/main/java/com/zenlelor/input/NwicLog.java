package com.zenlelor.input;

class NwicLog
{
    public static void d(String NWIC_LOG_TAG, String message) {
    }

    public static void e(String NWIC_LOG_TAG, String message) {
    }
}
