/*
 * Holds the data for a client initialization that Simple XML writes as a T_Initialize_Client
 * element. It requires simid, phoneid, phonenumber, pin and productid and takes optional firmware,
 * manufacturer, model and version strings. toString anonymizes the three identifiers and leaves
 * pin out entirely.
 */
package com.obrazo.alarmnew.model.request;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import privacy.Anonymizer;

@Root(name="T_Initialize_Client", strict = false)
public class InitializeClientRequest {

    @Attribute
    String simid;

    @Attribute
    String phoneid;

    @Attribute
    String phonenumber;

    /**
     * Unlike in the settings and alarm requests, pin is required here, so this object cannot be
     * written until setPin has supplied a value.
     */
    @Attribute
    String pin;

    @Attribute(required = false)
    String firmware;

    @Attribute(required = false)
    String manufacturer;

    @Attribute(required = false)
    String model;

    /**
     * productid is required as well, even though it is declared after the optional device fields;
     * the order of declaration does not decide which attributes are mandatory.
     */
    @Attribute
    String productid;

    @Attribute(required = false)
    String version;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * The public no-argument constructor lets callers create an empty object and fill it field by
     * field through the setters.
     */
    public InitializeClientRequest() {
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "InitializeClientRequest{" +
            "simid='" + Anonymizer.anonymize(simid) + '\'' +
            ", phoneid='" + Anonymizer.anonymize(phoneid) + '\'' +
            ", phonenumber='" + Anonymizer.anonymize(phonenumber) + '\'' +
            ", firmware='" + firmware + '\'' +
            ", manufacturer='" + manufacturer + '\'' +
            ", model='" + model + '\'' +
            ", productid='" + productid + '\'' +
            ", version='" + version + '\'' +
            '}';
    }
}
