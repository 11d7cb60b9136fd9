/*
 * Holds one push command as Gson fills it from JSON by field name; keys missing from the JSON
 * leave their field null, and there are no setters.
 */
package com.obrazo.alarmnew.model;

/**
 * A push command, read by Gson from the JSON in a data message's "message" value, for example
 * {"command":"triggerAlarm","alarmId":"A-17","flags":"3"}.
 */
public class Push {

    private String command;

    private String alarmId;

    private String flags;

    public String getCommand() {
        return command;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public String getFlags() {
        return flags;
    }
}
