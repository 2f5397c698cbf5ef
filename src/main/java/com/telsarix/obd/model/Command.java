/*
 * Holds one request string with an origin tag and a priority, plus the reply text stored later;
 * CommandWorker reads mode and PID from the command's leading hex digits and hands the origin back
 * with the result.
 */
package com.telsarix.obd.model;

public class Command {

    private byte priority = 0;
    private int origin;
    private String command;
    /**
     * Null until setResponse is called; the worker calls equalsIgnoreCase on it, so it must be set
     * before the command is enqueued.
     */
    private String response;

    public Command(final int origin, final byte priority,
                   final String command) {
        this.origin = origin;
        this.priority = priority;
        this.command = command;
    }

    public int getOrigin() {
        return origin;
    }

    public void setResponse(String res){
        this.response = res;
    }

    public String getCommand() {
        return command;
    }

    public byte getPriority() {
        return priority;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "Command{" +
                "mOrigin=" + origin +
                ", mCommand='" + command + '\'' +
                ", mPriority=" + priority +
                '}';
    }
}
