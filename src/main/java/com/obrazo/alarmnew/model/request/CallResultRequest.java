/*
 * Holds the result of a call for the alarm named by the required alarmid and is written and read
 * by Simple XML as a T_Call_Result_Req element; toString passes the telephone number through
 * Anonymizer.anonymize.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import privacy.Anonymizer;

@Root(name="T_Call_Result_Req", strict = false)
public class CallResultRequest {

    @Attribute
    private String alarmid;

    /**
     * outcome and duration are boxed, so an unset value is left out of the XML instead of being
     * written as 0.
     */
    @Attribute(required = false)
    private Integer outcome;

    @Attribute(required = false)
    private Integer duration;

    /**
     * Optional, so a call result can be sent without a number.
     */
    @Attribute(required = false)
    private String telephonenumber;

    public String getAlarmid() {
        return alarmid;
    }

    public Integer getDuration() {
        return duration;
    }

    public Integer getOutcome() {
        return outcome;
    }

    public String getTelephonenumber() {
        return telephonenumber;
    }

    public void setAlarmid(String alarmId) {
        this.alarmid = alarmId;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setOutcome(Integer outcome) {
        this.outcome = outcome;
    }

    public void setTelephonenumber(String telephonenumber) {
        this.telephonenumber = telephonenumber;
    }

    @Override
    public String toString() {
        return "CallResultRequest{" +
            "alarmid='" + alarmid + '\'' +
            ", outcome=" + outcome +
            ", duration=" + duration +
            ", telephonenumber='" + Anonymizer.anonymize(telephonenumber) + '\'' +
            '}';
    }
}
