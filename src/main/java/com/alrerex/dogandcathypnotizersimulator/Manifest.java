/*
 * Holds a generated constant giving the full name of the app's C2D_MESSAGE permission.
 */
package com.alrerex.dogandcathypnotizersimulator;

/**
 * Automatically-generated file. Do not modify!
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.alrerex.dogandcathypnotizersimulator.permission.C2D_MESSAGE";
  }
}
