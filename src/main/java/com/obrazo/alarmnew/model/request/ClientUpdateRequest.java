/*
 * Holds a client update that Simple XML writes as a T_Client_Update_Req element, with required
 * simid, phoneid and productid and optional battery, position, time and location strings. Every
 * optional value is left out of the XML when null. toString anonymizes simid and phoneid and
 * prints the rest as stored.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import privacy.Anonymizer;

@Root(name="T_Client_Update_Req", strict = false)
public class ClientUpdateRequest {

    /**
     * The fields are package-private except location, which is private and so reachable from
     * outside the class only through its accessors.
     */
    @Attribute
    String simid;

    @Attribute
    String phoneid;

    /**
     * productid is required, so writing fails while it is still null.
     */
    @Attribute
    String productid;

    /**
     * battery and batteryext are strings here, whereas AlarmRequest holds its battery value as an
     * int, so a number must be handed in already formatted as text.
     */
    @Attribute(required = false)
    String battery;

    @Attribute(required = false)
    String batteryext;

    @Attribute(required = false)
    String position;

    /**
     * The attribute is written as posMethod in camel case because the field name is used as it
     * stands, unlike the all-lowercase posmethod in AlarmRequest.
     */
    @Attribute(required = false)
    String posMethod;

    @Attribute(required = false)
    String time;

    @Attribute(required = false)
    private String location;

    public ClientUpdateRequest() {
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getBatteryext() {
        return batteryext;
    }

    public void setBatteryext(String batteryext) {
        this.batteryext = batteryext;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPhoneid() {
        return phoneid;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public String getPosMethod() {
        return posMethod;
    }

    public void setPosMethod(String posMethod) {
        this.posMethod = posMethod;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getSimid() {
        return simid;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "ClientUpdateRequest{" +
            "simid='" + Anonymizer.anonymize(simid) + '\'' +
            ", phoneid='" + Anonymizer.anonymize(phoneid) + '\'' +
            ", productid='" + productid + '\'' +
            ", battery='" + battery + '\'' +
            ", batteryext='" + batteryext + '\'' +
            ", position='" + position + '\'' +
            ", posMethod='" + posMethod + '\'' +
            ", time='" + time + '\'' +
            ", location='" + location + '\'' +
            '}';
    }
}
