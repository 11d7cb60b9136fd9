/*
 * Carries an error report to the server as Simple XML: comment, phone number and alarm id become
 * attributes of T_Error_Report and the log text becomes its child element. ErrorReportCommand
 * fills it, and toString keeps the log text and the raw number out of log output.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import privacy.Anonymizer;

/**
 * Maps to a T_Error_Report element: the user's or the server's comment as a required attribute and
 * the app's log text in a log element.
 */
@Root(name = "T_Error_Report", strict = false)
public class ErrorReportRequest {

    @Attribute
    String comment;

    @Attribute(required = false)
    String phonenumber;

    @Attribute(required = false)
    String alarmid;

    /**
     * data = true writes the log as a CDATA section, so characters such as < and & in log lines
     * need no escaping.
     */
    @Element(required = false, data = true)
    String log;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setAlarmid(String alarmid) {
        this.alarmid = alarmid;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * The phone number goes through Anonymizer; of the log only its length is printed.
     */
    @Override
    public String toString() {
        // Example: a 5000-character log prints as log=5000 characters, and a null log prints as 0.
        return "ErrorReportRequest{" +
            "comment='" + comment + '\'' +
            ", phonenumber='" + Anonymizer.anonymize(phonenumber) + '\'' +
            ", alarmid='" + alarmid + '\'' +
            ", log=" + (log == null ? 0 : log.length()) + " characters" +
            '}';
    }
}
