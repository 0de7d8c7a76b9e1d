/*
 * Priority values for job Params. The job queue runs larger values first.
 */
package io.quarafen.quarafen.jobqueue;

public class Priority {

    public static int HIGH = 1000;
    public static int MID = 500;
    public static int LOW = 0;

}
