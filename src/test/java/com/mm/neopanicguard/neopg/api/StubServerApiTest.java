/*
 * Calls the generated _ API clients directly, with no screens, against StubServer, and checks both
 * the parsed replies and what the server recorded. Before each test the server is started fresh,
 * and both root URL properties, gateway and Google, are pointed at its port; after each test it is
 * stopped. Some tests chain calls, save then list, so they rely on the server keeping its state
 * within one test.
 */
package com.mm.neopanicguard.neopg.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.neopanicguard.neopg.objects.DirectionGson;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsResponseXML;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;
import com.mm.neopanicguard.neopg.objects.GroupsInContactsXML;
import com.mm.neopanicguard.neopg.objects.JourneyDataResponseXml;
import com.mm.neopanicguard.neopg.objects.JourneySendingXML;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/** The committed _ clients against the stand-in server (stubs/), account from stubs/stubserver-data.txt. */
@RunWith(RobolectricTestRunner.class)
public class StubServerApiTest {
    private ServerApiAction api;

    @Before
    public void startServer() throws Exception {
        // start(0) returns the port the server listens on, which becomes the base URL.
        String url = "http://127.0.0.1:" + StubServer.start(0);
        System.setProperty(ApiRootUrl.GATEWAY, url);
        // Google's root is pointed at the same server, so googleApis gets its answers from
        // StubServer too.
        System.setProperty(ApiRootUrl.GOOGLE, url);
        api = new ServerApiAction_();
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void loginRightAndWrong() {
        LoginResponseBean ok = api.doLogin("ann@example.com", "Guard-2024", "", "51.5", "-0.12");
        assertEquals("success", ok.result);
        // Id "3" is the customer_id that the other tests send as the account.
        assertEquals("3", ok.userdetails.id);
        assertEquals(55, ok.mobileSettings.alarmProfiles.personal.shakeStrength);
        // A wrong password comes back as result "error" with a message, not as an exception.
        LoginResponseBean wrong = api.doLogin("ann@example.com", "guess", "", "51.5", "-0.12");
        assertEquals("error", wrong.result);
        assertEquals("wrong password", wrong.result_message);
        assertEquals("unknown user", api.doLogin("bob@example.com", "Guard-2024", "", "0", "0").result_message);
    }

    @Test
    public void loginAndStolenCheckCarryThePasswordInTheBodyNotTheAddress() {
        assertEquals("success", api.doLogin("ann@example.com", "Guard-2024", "", "51.5", "-0.12").result);
        assertEquals("no", api.checkIfStolen("ann@example.com", "Guard-2024").result_message);
        // The first recorded login and stolen requests must hold no passwd key; the test relies on
        // this to show the password went in the body.
        assertFalse(StubServer.requests("login").get(0).containsKey("passwd"));
        assertFalse(StubServer.requests("stolen").get(0).containsKey("passwd"));
    }

    @Test
    public void contactSavedThenListed() {
        // The group is created first, so the contact's group name "Family" refers to a group that
        // exists.
        EmergencyContactsSendXML group = request("group_add");
        group.data.name = "Family";
        assertTrue(api.createNewGroup(group).isSuccess());
        EmergencyContactsSendXML add = request("add");
        add.data.name = "Bob Ray";
        add.data.mobile = "447700900555";
        // reInitGroups(1) gives a one-slot groups array, filled on the next line.
        add.data.reInitGroups(1);
        add.data.groups[0] = new GroupsInContactsXML();
        add.data.groups[0].name = "Family";
        assertTrue(api.createUpdateContact(add).isSuccess());
        EmergencyContactsResponseXML all = api.getAllContacts(request("get_all"));
        assertEquals(1, all.contacts.length);
        assertEquals("447700900555", all.contacts[0].phone);
        // The contact's group must equal the first listed group, and that group is expected to be
        // the default one.
        assertEquals(all.groups[0], all.contacts[0].groups[0]);
        assertTrue(all.groups[0].isDefailtGroup());
    }

    @Test
    public void placeSavedThenListed() {
        JourneySendingXML add = new JourneySendingXML();
        add.action = JourneySendingXML.ADD;
        add.data.customer_id = "3";
        add.data.name = "Home";
        add.data.lat = "51.5";
        add.data.lng = "-0.12";
        // The save answers with the stored place, its name included.
        assertEquals("Home", api.saveDestinationPoint(add).data.name);
        JourneySendingXML get = new JourneySendingXML();
        get.action = JourneySendingXML.GET_ALL;
        get.data.customer_id = "3";
        JourneyDataResponseXml all = api.getAllJourneyPoint(get);
        assertEquals(1, all.places.length);
        // The longitude sent as the string "-0.12" must come back as the double -0.12, within
        // 1e-9.
        assertEquals(-0.12, all.places[0].getLatLng().longitude, 1e-9);
    }

    @Test
    public void uploadReceivedWhole() throws Exception {
        byte[] bytes = new byte[200000];
        // A Random seeded with 7 makes the 200000 bytes the same on every run.
        new Random(7).nextBytes(bytes);
        File video = File.createTempFile("V_test", ".mp4");
        video.deleteOnExit();
        FileOutputStream out = new FileOutputStream(video);
        out.write(bytes);
        out.close();
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        form.add("uploadedfile", new FileSystemResource(video));
        // The last argument is the size as a string, "200000" here.
        assertEquals("success", api.uploadVideoFile(form, "android_35", "3", String.valueOf(bytes.length)).result);
        // StubServer keys each received body by the uploaded file's name.
        assertArrayEquals(bytes, StubServer.received(video.getName()));
    }

    @Test
    public void googleApis() {
        assertTrue(new GetAddressFromGoogle_().getAddresses("51.5081,-0.128").getCurrentAddress().contains("Trafalgar Square"));
        DirectionGson route = new GetDirectionsFromGoogle_().getDerections("51.5,-0.12", "51.503,-0.115");
        // The last route step must sit at the destination's longitude, -0.115.
        assertEquals(-0.115, route.getRoutSteps().get(route.getRoutSteps().size() - 1).longitude, 1e-9);
        assertEquals("Waterloo Station", new GetPlacecesByTextFromGoogle_().getAdresses("station", "51.5,-0.12").results.get(0).name);
    }

    /**
     * Every contact request is for customer "3", the logged-in account's id.
     */
    private static EmergencyContactsSendXML request(String action) {
        EmergencyContactsSendXML xml = new EmergencyContactsSendXML();
        xml.action = action;
        xml.data.customer_id = "3";
        return xml;
    }
}
