package com.qihoo.sdk.report.common;

/**
 * Stand-in for the statistics SDK's settings holder: g is the folder its data is kept under.
 */
public class g {

    public static String g;
}
