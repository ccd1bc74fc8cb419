/*
 * Reports whether the app is in the foreground: true while more activities have been started than
 * stopped, e.g. 2 starts and 1 stop gives true.
 */
package com.valronor.elseviercp.application;

/**
 * Whether any of the app's activities is started, from the count ElsevierApplication keeps.
 */
public class AppStatus {

    public static boolean isInForeground() {
        return ElsevierApplication.startedActivities > 0;
    }
}
