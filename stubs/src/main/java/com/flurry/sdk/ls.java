package com.flurry.sdk;

/** Stand-in for a class of the Flurry analytics SDK: e is the error passed with reported failures. */
public class ls {
    public static final Throwable e = new Throwable("flurry");
}
