package com.mm.neopanicguard.neopg.api;

import com.mm.neopanicguard.neopg.objects.AvatarXMLResponse;
import com.mm.neopanicguard.neopg.objects.Categories;
import com.mm.neopanicguard.neopg.objects.DangerZonesResponseXML;
import com.mm.neopanicguard.neopg.objects.DangerZonesSendingXML;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsResponseXML;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendXML;
import com.mm.neopanicguard.neopg.objects.JourneyDataResponseXml;
import com.mm.neopanicguard.neopg.objects.JourneyObjectXML;
import com.mm.neopanicguard.neopg.objects.JourneySendingXML;
import com.mm.neopanicguard.neopg.objects.LoginResponseBean;
import com.mm.neopanicguard.neopg.objects.UpdJourneyNewResponseXml;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.androidannotations.api.rest.RestClientErrorHandling;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * This interface is the one point for all server connection. All requests and
 * responses is listed below. Other requests used for google api is in
 * corresponding objects
 */
@Rest(rootUrl = "http://api.example/app-com/gateway?action=", converters = {
        CustomXmlHttpMessageConverter.class, FormHttpMessageConverter.class, GsonHttpMessageConverter.class},
        interceptors = {APILoggingInterceptor.class})
public interface ServerApiAction extends RestClientErrorHandling {
    /**
     * The request for login onto server. Login and password go in the form body (userid, passwd),
     * never in the address.
     *
     * @param login    user id or email address application id
     * @param password user application password
     * @param gcmToken GCM registration token for push notification
     * @param lat      string
     * @param lng      string
     * @return LoginResponseBean object
     */
    @Post("login&registationId={gcmToken}&lat={lat}&long={lng}&platform=android")
    LoginResponseBean doLogin(String login, String password, String gcmToken, String lat, String lng);

    /**
     * Sends a mail to restore a password. server response is also DefaultXMLResponse
     *
     * @param email input string
     * @return DefaultXMLResponse
     */
    @Get("resetPassword&email={email}")
    DefaultXMLResponse doForgotPassword(String email);

    /**
     * Changing avatar, server response AvatarXMLResponse and contains new image
     * name
     *
     * @param file       body will contain image file
     * @param customerId customer id
     * @return object
     */
    @Post("customerAvatar&customer_id={customerId}&brand=")
    AvatarXMLResponse uploadNewAvatar(MultiValueMap<String, Object> file, String customerId);

    /**
     * This method sends server a request to check if app stolen. Login and password go in the form
     * body (userid, passwd), never in the address.
     *
     * @param login    user id or email address application id
     * @param password user application password
     * @return DefaultXMLResponse
     */
    @Post("stolen")
    DefaultXMLResponse checkIfStolen(String login, String password);

    /**
     * Getting all contact from server, server response EmergencyContactsResponseXML
     *
     * @param emergencyContactSend xml request
     * @return EmergencyContactsResponseXML xml response
     */
    @Post("emergencyContact")
    EmergencyContactsResponseXML getAllContacts(EmergencyContactsSendXML emergencyContactSend);

    /**
     * Adding new group to server, server response DefaultXMLResponse
     *
     * @param emergencyContactSend
     * @return DefaultXMLResponse
     */
    @Post("emergencyContact")
    DefaultXMLResponse createNewGroup(EmergencyContactsSendXML emergencyContactSend);

    /**
     * Creating or updating contact on server, server response DefaultXMLResponse
     *
     * @param emergencyContactSend
     * @return DefaultXMLResponse
     */
    @Post("emergencyContact")
    DefaultXMLResponse createUpdateContact(EmergencyContactsSendXML emergencyContactSend);

    /**
     * Deleting contact from group on server, server response DefaultXMLResponse
     *
     * @param emergencyContactSend
     * @return DefaultXMLResponse
     */
    @Post("emergencyContact")
    DefaultXMLResponse deleteContactFromGroup(EmergencyContactsSendXML emergencyContactSend);

    /**
     * Renaming a group or switching its alerts on/off (action group_update), server response DefaultXMLResponse
     *
     * @param emergencyContactSend
     * @return DefaultXMLResponse
     */
    @Post("emergencyContact")
    DefaultXMLResponse updateGroup(EmergencyContactsSendXML emergencyContactSend);

    /**
     * Getting list of reports from server, server response Categories that
     * contains list of reports
     *
     * @param eventId current event id
     * @return Categories object
     */
    @Get("getReportCategories&app_event_id={eventId}")
    Categories getReports(String eventId);

    /**
     * Uploading a document with its metadata
     *
     * @param title       string
     * @param description string
     * @param type        string file type
     * @param customerId  customer id
     * @param datetime    string
     * @param lat         lat of current location
     * @param lon         lon of current location
     * @param formData    multy value map with file data
     * @return DefaultXMLResponse
     */
    @Post("documentUpload&title={title}&description={description}&type={type}&customer_id={customerId}&datetime={datetime}&lat={lat}&lon={lon}")
    DefaultXMLResponse uploadDocument(String title, String description, String type, String customerId, String datetime, String lat, String lon,
                                      MultiValueMap<String, Object> formData);

    /**
     * Sending report via MultiValueMap with form data
     *
     * @param reportReasonId id of selected report reason
     * @param reportNotes    user's note
     * @param eventId        current event id
     * @param formData       form data - user's media
     * @param isHidden       hidden flag
     */
    @Post("submitReport&app_event_id={eventId}&report_reason_id={reportReasonId}&report_notes={reportNotes}&hidden={isHidden}")
    DefaultXMLResponse sendReport(String reportReasonId, String reportNotes, String eventId, MultiValueMap<String, Object> formData, int isHidden);

    /**
     * Sending user's location to server
     *
     * @param userId    string
     * @param appState  string - extra information about current state of application
     * @param lat       string
     * @param lng       string
     * @param timestamp string
     * @return DefaultXMLResponse
     */

    @Get("location&appstate={appState}&loctype={locType}&timestamp={timestamp}&accuracy={accuracy}&userid={userId}&long={lng}&lat={lat}&eventid={eventId}&nprov={nProv}&flag={manDownFlag}&simno={simNo}&sms={sms}&event_type={eventType}&platform=android&appversion=0&count=5")
    DefaultXMLResponse sendLocation(String userId, String appState, String locType, String lat, String lng, String timestamp, String accuracy, String eventId, String nProv, String manDownFlag, String simNo, String eventType, boolean sms);

    /**
     * Starting journey
     *
     * @param journeyObject journey object
     * @param eventId       current event id
     * @return DefaultXMLResponse server response
     */
    @Post("startJourney&eventid={eventId}")
    DefaultXMLResponse startJourney(JourneyObjectXML journeyObject, String eventId);

    /**
     * Stopping journey
     *
     * @return
     */
    @Get("endJourney&eventid={eventId}")
    DefaultXMLResponse stopJourney(String eventId);

    /**
     * Canceling job by eventID
     *
     * @param eventId
     * @return
     */
    @Get("cancelJourney&eventid={eventId}")
    DefaultXMLResponse cancelJourney(String eventId);

    /**
     * createnew meeting
     *
     * @param meetingFacilityNote
     * @param eventId
     * @param timer
     * @param userId
     * @param id
     * @return DefaultXMLResponse
     */
    @Get("meetingFacility&meetingFacilityNote={meetingFacilityNote}&eventid={eventId}&timer={timer}&userid={userId}&id={id}")
    DefaultXMLResponse createMeeting(String meetingFacilityNote, String eventId, String timer, String userId, String id);

    /**
     * Update exists meeting
     *
     * @param meetingId
     * @param timer
     * @return DefaultXMLResponse
     */
    @Get("updatelMeetingFacility&meetingId={meetingId}&timer={timer}")
    DefaultXMLResponse updateMeeting(String meetingId, String timer);


    /**
     * Cancel exists meeting
     *
     * @param meetingId
     * @return
     */
    @Get("cancelMeetingFacility&meetingId={meetingId}")
    DefaultXMLResponse cancelMeeting(String meetingId);

    /**
     * Logout from
     *
     * @param eventId
     * @return
     */
    @Get("signout&eventid={eventId}")
    DefaultXMLResponse doLogout(String eventId);

    /**
     * Setting new phone number if old one changed
     *
     * @param userId
     * @param mobile
     * @return
     */
    @Get("updateCustomerMobile&userid={userId}&mobile={mobile}&brand=")
    DefaultXMLResponse updatePhone(String userId, String mobile);


    /**
     * Setting settings alarm
     *
     * @param userId
     * @param profile
     * @param shakeStrength
     * @param alarmSecondShake
     * @param vibrationInTracking
     * @param vibrationInAlert
     */
    @Post("saveMobileSetting&userid={userId}&shakeStrength[{profile}]={shakeStrength}&alarmSecondShake[{profile}]={alarmSecondShake}&vibrationInTracking[{profile}]={vibrationInTracking}&vibrationInAlert[{profile}]={vibrationInAlert}")
    DefaultXMLResponse saveAlarmSettings(String userId, String profile, String shakeStrength, String alarmSecondShake,
                                         String vibrationInTracking, String vibrationInAlert);

    /**
     * Setting settings mandown
     *
     * @param mandownSensitivity
     * @param fallingSeconds
     * @param userId
     * @param fallingSenstivity
     */
    @Post("saveMobileSetting&userid={userId}&mandownSensitivity={mandownSensitivity}&fallingSeconds={fallingSeconds}&fallingSenstivity={fallingSenstivity}")
    DefaultXMLResponse saveMandownSettings(String userId, String mandownSensitivity, String fallingSeconds, String fallingSenstivity);

    /**
     * Save new point or row to journey list
     *
     * @param journeySendingXML
     * @return
     */
    @Post("places")
    UpdJourneyNewResponseXml saveDestinationPoint(JourneySendingXML journeySendingXML);

    /**
     * Update data of point or row from journey list
     *
     * @param journeySendingXML
     * @return
     */
    @Post("places")
    UpdJourneyNewResponseXml updateDestinationPoint(JourneySendingXML journeySendingXML);

    /**
     * Delete data of point or row from journey list
     *
     * @param journeySendingXML
     * @return
     */
    @Post("places")
    DefaultXMLResponse deleteDestinationPoint(JourneySendingXML journeySendingXML);

    /**
     * Get data of points of journey list
     *
     * @param journeySendingXML
     * @return
     */
    @Post("places")
    JourneyDataResponseXml getAllJourneyPoint(JourneySendingXML journeySendingXML);


    @Post("video&handset={handset}&id={id}&filesize={fileSize}")
    DefaultXMLResponse uploadVideoFile(MultiValueMap<String, Object> formData, String handset, String id, String fileSize);

    @Post("dangerZones")
    DangerZonesResponseXML getDangerZones(DangerZonesSendingXML headerData);

    RestTemplate getRestTemplate();
}
