/*
 * Checks the request models from outside. One test writes them with the Simple XML Persister and
 * looks for the attribute names as the models declare them. The other checks what toString shows
 * and hides.
 */
package com.obrazo.alarmnew.model.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class RequestModelsTest {

    private static String xml(Object request) throws Exception {
        StringWriter out = new StringWriter();
        new Persister().write(request, out);
        return out.toString();
    }

    @Test
    public void theXmlCarriesTheDeclaredAttributeNames() throws Exception {
        AlarmRequest alarm = new AlarmRequest();
        alarm.setId("A-17");
        alarm.setDayte("2026-12-15");
        alarm.setContrycode("46");
        String alarmXml = xml(alarm);
        // An unset battery strength is still written, as 0, on the T_Alarm root element. The names
        // are matched exactly as declared, spelling included.
        assertTrue(alarmXml, alarmXml.startsWith("<T_Alarm") && alarmXml.contains("dayte=\"2026-12-15\"")
            && alarmXml.contains("contrycode=\"46\"") && alarmXml.contains("batterystrength=\"0\""));

        ClientUpdateRequest update = new ClientUpdateRequest();
        update.setSimid("s");
        update.setPhoneid("p");
        update.setProductid("x");
        update.setPosMethod("gps");
        assertTrue(xml(update).contains("posMethod=\"gps\""));
    }

    @Test
    public void toStringMasksIdentifiersAndLeavesThePinOut() {
        InitializeClientRequest login = new InitializeClientRequest();
        login.setPhonenumber("0701234567");
        login.setPin("1234");
        String text = login.toString();
        // Phone numbers keep only their last three characters, so ten digits become seven stars
        // and three digits. Unset fields print as 'null', and the pin never appears.
        assertTrue(text, text.contains("phonenumber='*******567'") && text.contains("simid='null'"));
        assertFalse(text, text.contains("1234"));

        CallResultRequest call = new CallResultRequest();
        call.setTelephonenumber("0701234567");
        assertTrue(call.toString().contains("telephonenumber='*******567'"));
    }
}
