/*
 * Holds a client settings request that Simple XML writes as a T_Client_Settings_Req element; simid
 * and phoneid are required, while pin, phonenumber and including are optional and left out when
 * null. toString anonymizes the three identifiers and leaves pin out.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import privacy.Anonymizer;

@Root(name = "T_Client_Settings_Req", strict = false)
public class ClientSettingsRequest {

    /**
     * The fields are package-private, so classes in this package can set them directly without the
     * setters.
     */
    @Attribute
    String simid;

    @Attribute
    String phoneid;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * pin is declared below its accessors; whether it is written depends only on this annotation.
     */
    @Attribute(required = false)
    String pin;

    @Attribute(required = false)
    String phonenumber;

    @Attribute(required = false)
    String including;

    public ClientSettingsRequest() {
    }

    public String getIncluding() {
        return including;
    }

    public void setIncluding(String including) {
        this.including = including;
    }

    public String getPhoneid() {
        return phoneid;
    }

    public void setPhoneid(String phoneid) {
        this.phoneid = phoneid;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getSimid() {
        return simid;
    }

    public void setSimid(String simid) {
        this.simid = simid;
    }

    @Override
    public String toString() {
        return "ClientSettingsRequest{" +
            "simid='" + Anonymizer.anonymize(simid) + '\'' +
            ", phoneid='" + Anonymizer.anonymize(phoneid) + '\'' +
            ", phonenumber='" + Anonymizer.anonymize(phonenumber) + '\'' +
            ", including='" + including + '\'' +
            '}';
    }
}
