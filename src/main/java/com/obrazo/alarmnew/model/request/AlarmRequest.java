/*
 * Holds one alarm report that Simple XML writes and reads as a T_Alarm element, one attribute per
 * field. It carries the id, SIM and phone identifiers, dayte and time strings, flags and text,
 * radio and battery readings, an alarm position plus position1 to position9, and device and
 * network details. Callers fill it through setters; only id is required. toString prints every
 * attribute except pin, with the three identifier fields passed through Anonymizer.anonymize.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import privacy.Anonymizer;

/**
 * strict = false lets reading ignore XML attributes and elements that have no matching field
 * instead of failing.
 */
@Root(name="T_Alarm", strict = false)
public class AlarmRequest {

    /**
     * id is the only required attribute: a null id makes writing fail, and XML without it fails to
     * read.
     */
    @Attribute
    private String id;

    /**
     * An optional attribute that is null is left out when writing, and one that is absent when
     * reading leaves its field null.
     */
    @Attribute(required = false)
    private String simid;

    @Attribute(required = false)
    private String phoneid;

    @Attribute(required = false)
    private String phonenumber;

    @Attribute(required = false)
    private String productid;

    /**
     * With no name given, Simple XML uses the field name as the attribute name, so the spelling
     * dayte is what appears in the XML; renaming this or any other field changes the wire format.
     */
    @Attribute(required = false)
    private String dayte;

    @Attribute(required = false)
    private String time;

    @Attribute(required = false)
    private String flags;

    @Attribute(required = false)
    private String text;

    @Attribute(required = false)
    private String cellid;


    @Attribute(required = false)
    private String signalstrength;

    /**
     * Being a boxed Integer, signalquality can be null and is then left out of the XML.
     */
    @Attribute(required = false)
    private Integer signalquality;

    /**
     * A primitive int can never be null, so batterystrength is always written, as 0 if it was
     * never set.
     */
    @Attribute(required = false)
    private int batterystrength;

    @Attribute(required = false)
    private String alarmposition;

    /**
     * Each of the nine numbered positions is a separate optional string attribute; unset ones are
     * omitted, not written empty.
     */
    @Attribute(required = false)
    private String position1;

    @Attribute(required = false)
    private String position2;

    @Attribute(required = false)
    private String position3;

    @Attribute(required = false)
    private String position4;

    @Attribute(required = false)
    private String position5;

    @Attribute(required = false)
    private String position6;

    @Attribute(required = false)
    private String position7;

    @Attribute(required = false)
    private String position8;

    @Attribute(required = false)
    private String position9;

    @Attribute(required = false)
    private String location;

    /**
     * The attribute name is contrycode exactly as the field is spelled.
     */
    @Attribute(required = false)
    private String contrycode;

    @Attribute(required = false)
    private String operator;

    @Attribute(required = false)
    private String firmware;

    @Attribute(required = false)
    private String manufacturer;

    @Attribute(required = false)
    private String model;

    @Attribute(required = false)
    private String networkmode;

    @Attribute(required = false)
    private String posmethod;

    /**
     * pin is optional here, and toString leaves it out, so it never shows up in this object's
     * printed form.
     */
    @Attribute(required = false)
    private String pin;

    public String getAlarmposition() {
        return alarmposition;
    }

    public int getBatterystrength() {
        return batterystrength;
    }

    public String getCellid() {
        return cellid;
    }

    public String getContrycode() {
        return contrycode;
    }

    public String getDayte() {
        return dayte;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getFlags() {
        return flags;
    }

    public String getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getNetworkmode() {
        return networkmode;
    }

    public String getOperator() {
        return operator;
    }

    public String getPhoneid() {
        return phoneid;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public String getPin() {
        return pin;
    }

    public String getPosition1() {
        return position1;
    }

    public String getPosition2() {
        return position2;
    }

    public String getPosition3() {
        return position3;
    }

    public String getPosition4() {
        return position4;
    }

    public String getPosition5() {
        return position5;
    }

    public String getPosition6() {
        return position6;
    }

    public String getPosition7() {
        return position7;
    }

    public String getPosition8() {
        return position8;
    }

    public String getPosition9() {
        return position9;
    }

    public String getPosmethod() {
        return posmethod;
    }

    public String getProductid() {
        return productid;
    }

    public Integer getSignalquality() {
        return signalquality;
    }

    public String getSignalstrength() {
        return signalstrength;
    }

    public String getSimid() {
        return simid;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public void setAlarmposition(String alarmposition) {
        this.alarmposition = alarmposition;
    }

    public void setBatterystrength(int batterystrength) {
        this.batterystrength = batterystrength;
    }

    public void setCellid(String cellid) {
        this.cellid = cellid;
    }

    public void setContrycode(String contrycode) {
        this.contrycode = contrycode;
    }

    public void setDayte(String dayte) {
        this.dayte = dayte;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNetworkmode(String networkmode) {
        this.networkmode = networkmode;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPosition1(String position1) {
        this.position1 = position1;
    }

    public void setPosition2(String position2) {
        this.position2 = position2;
    }

    public void setPosition3(String position3) {
        this.position3 = position3;
    }

    public void setPosition4(String position4) {
        this.position4 = position4;
    }

    public void setPosition5(String position5) {
        this.position5 = position5;
    }

    public void setPosition6(String position6) {
        this.position6 = position6;
    }

    public void setPosition7(String position7) {
        this.position7 = position7;
    }

    public void setPosition8(String position8) {
        this.position8 = position8;
    }

    public void setPosition9(String position9) {
        this.position9 = position9;
    }

    public void setPosmethod(String posmethod) {
        this.posmethod = posmethod;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public void setSignalquality(Integer signalquality) {
        this.signalquality = signalquality;
    }

    public void setSignalstrength(String signalstrength) {
        this.signalstrength = signalstrength;
    }

    /**
     * Stores into simid whatever the parameter is named, so the attribute name stays simid.
     */
    public void setSimid(String simId) {
        this.simid = simId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // The three identifiers go through Anonymizer.anonymize, while every other value, text and
        // position strings included, is printed as stored; a null field prints as the word null.
        return "AlarmRequest{" +
            "id='" + id + '\'' +
            ", simid='" + Anonymizer.anonymize(simid) + '\'' +
            ", phoneid='" + Anonymizer.anonymize(phoneid) + '\'' +
            ", phonenumber='" + Anonymizer.anonymize(phonenumber) + '\'' +
            ", productid='" + productid + '\'' +
            ", dayte='" + dayte + '\'' +
            ", time='" + time + '\'' +
            ", flags='" + flags + '\'' +
            ", text='" + text + '\'' +
            ", cellid='" + cellid + '\'' +
            ", signalstrength='" + signalstrength + '\'' +
            ", signalquality=" + signalquality +
            ", batterystrength=" + batterystrength +
            ", alarmposition='" + alarmposition + '\'' +
            ", position1='" + position1 + '\'' +
            ", position2='" + position2 + '\'' +
            ", position3='" + position3 + '\'' +
            ", position4='" + position4 + '\'' +
            ", position5='" + position5 + '\'' +
            ", position6='" + position6 + '\'' +
            ", position7='" + position7 + '\'' +
            ", position8='" + position8 + '\'' +
            ", position9='" + position9 + '\'' +
            ", location='" + location + '\'' +
            ", contrycode='" + contrycode + '\'' +
            ", operator='" + operator + '\'' +
            ", firmware='" + firmware + '\'' +
            ", manufacturer='" + manufacturer + '\'' +
            ", model='" + model + '\'' +
            ", networkmode='" + networkmode + '\'' +
            ", posmethod='" + posmethod + '\'' +
            '}';
    }
}
