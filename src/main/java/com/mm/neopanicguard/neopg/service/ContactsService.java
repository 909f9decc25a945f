/*
 * A started service that fetches all emergency contacts of the logged-in user and deletes each
 * contact in no group, then stops itself. AndroidAnnotations injects the REST client and error
 * handler, and the AfterInject method attaches the handler. Work then flows from onStartCommand to
 * getContacts in the background, on to deleteContacts, and to one deleteSingleContact call per
 * contact.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsResponseXML;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;
import com.mm.neopanicguard.neopg.objects.OneContactResponseXML;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.rest.RestService;

@EService
public class ContactsService extends Service {

    @RestService
    ServerApiAction apiAction;

    @Bean
    ServerApiErrorHandler myErrorHandler;

    @AfterInject
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getContacts();
        // Not sticky: the system does not restart the service if it is killed mid-run.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs off the main thread because it makes network calls. Any failure here, such as no login
     * session, is swallowed and the service stops.
     */
    @Background
    void getContacts() {
        try {
            EmergencyContactsSendXML sendXML = new EmergencyContactsSendXML();
            sendXML.action = "get_all";
            // With no login response this throws, and the catch below stops the service.
            sendXML.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
            emergencyContactsResponseXML = apiAction.getAllContacts(sendXML);
            deleteContacts();
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Holds the fetched list between getContacts and deleteContacts.
     */
    EmergencyContactsResponseXML emergencyContactsResponseXML;

    void deleteContacts() {
        try {
            // A null contact list or groups array, or a failed delete, throws and ends the loop
            // early; later contacts stay.
            for (OneContactResponseXML contactResponseXML : emergencyContactsResponseXML.contacts) {
                if (contactResponseXML.groups.length == 0) {
                    deleteSingleContact(contactResponseXML);
                }
            }
            stopSelf();
        } catch (Exception e) {
            stopSelf();
        }
    }

    void deleteSingleContact(OneContactResponseXML contactResponseXML) {

        // Deletion goes through createUpdateContact with action delete, the customer id and the
        // contact's id.
        EmergencyContactsSendXML sendXML = new EmergencyContactsSendXML();
        sendXML.action = "delete";
        sendXML.data.customer_id = Session.getInstance().getLoginResponse().userdetails.id;
        sendXML.data.id = contactResponseXML.id;
        apiAction.createUpdateContact(sendXML);
    }
}
