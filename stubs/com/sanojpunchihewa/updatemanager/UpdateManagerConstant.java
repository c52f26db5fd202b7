package com.sanojpunchihewa.updatemanager;

/** Stand-in for the in-app update library's update modes. */
public class UpdateManagerConstant {

    public static final int FLEXIBLE = 0;
}
