/*
 * Implements ServerApiAction as a blocking HTTP client over one RestTemplate. Each method appends
 * an action name and query parameters to the gateway base URL, sends the request with exchange,
 * and returns the converted response body. Scalar arguments go in as URI template variables from a
 * HashMap. Upload and login methods also send a MultiValueMap body, while the journey, place,
 * contact and danger-zone methods send a request object as the body instead. The template, its
 * converters and its interceptor are built once in the constructor and shared by all calls; a
 * RestErrorHandler, if set beforehand, turns RestClientException failures into null returns.
 */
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

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Holds no per-call state: each method builds its own variable map and body, so only the three
 * fields below are shared between calls.
 */
public final class ServerApiAction_ implements ServerApiAction {
    /**
     * Shared by every method and also handed out by getRestTemplate, so converters or interceptors
     * a caller adds there affect all later calls.
     */
    private RestTemplate restTemplate;
    /**
     * Base URL ending in an action= query key; each method concatenates an action name and further
     * &key=value pairs onto it, giving for example the base followed by signout&eventid={eventId}.
     */
    private String rootUrl = ApiRootUrl.of(ApiRootUrl.GATEWAY, "https://gateway-host.example/app-com/gateway?action=");
    /**
     * Null until setRestErrorHandler is called; while it is null, every method rethrows
     * RestClientException instead of returning null.
     */
    private RestErrorHandler restErrorHandler;

    public ServerApiAction_() {
        // The default constructor installs the library's standard converters first, and the three
        // below are appended after them. RestTemplate uses the first converter in list order that
        // can read or write a type, so these three are tried only after the standard ones.
        this.restTemplate = new RestTemplate();
        // Added first of the three, so it is tried before the form and Gson converters for each
        // body type.
        this.restTemplate.getMessageConverters().add(new CustomXmlHttpMessageConverter());
        // Lets the MultiValueMap bodies built in checkIfStolen and doLogin, or passed into the
        // upload methods, be written even if no standard converter accepts them.
        this.restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        // Starts from an empty list, so as far as this constructor goes, the logging interceptor
        // added next is the only one and sees every request made through this template.
        this.restTemplate.setInterceptors(new ArrayList());
        this.restTemplate.getInterceptors().add(new APILoggingInterceptor());
    }

    @Override
    public RestTemplate getRestTemplate() {
        // Returns the live instance, not a copy, so changes made by the caller apply to every
        // method here.
        return this.restTemplate;
    }

    @Override
    public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
        // Takes effect for calls made after it; passing null restores the rethrow behaviour.
        this.restErrorHandler = restErrorHandler;
    }

    @Override
    public DefaultXMLResponse cancelMeeting(String meetingId) {
        // Keys must match the {names} in the template. They are looked up by name, so insertion
        // order does not matter. A missing key makes expansion fail with an
        // IllegalArgumentException, which the catch below does not handle.
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("meetingId", meetingId);
        // Stays null if the call fails while a handler is set, or if the response has no body.
        DefaultXMLResponse _result = null;
        try {
            // GET with no body; meetingId "7" yields the base URL followed by
            // cancelMeetingFacility&meetingId=7, and getBody converts the reply into
            // DefaultXMLResponse.
            _result = this.restTemplate.exchange(this.rootUrl.concat("cancelMeetingFacility&meetingId={meetingId}"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            // With no handler set, the exception reaches the caller, so a caller that has not
            // installed a handler must catch it.
            if (this.restErrorHandler == null) {
                throw e;
            }
            // The handler is only notified; execution continues and the method returns null, so
            // callers relying on a handler must null-check the result.
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse sendLocation(String userId, String appState, String locType, String lat, String lng, String timestamp, String accuracy, String eventId, String nProv, String manDownFlag, String simNo, String eventType, boolean sms) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        urlVariables.put("appState", appState);
        urlVariables.put("nProv", nProv);
        urlVariables.put("lng", lng);
        urlVariables.put("accuracy", accuracy);
        urlVariables.put("eventType", eventType);
        urlVariables.put("userId", userId);
        urlVariables.put("manDownFlag", manDownFlag);
        // Boxed so it fits the Object-valued map; it expands as true or false in the sms pair.
        urlVariables.put("sms", Boolean.valueOf(sms));
        urlVariables.put("locType", locType);
        urlVariables.put("simNo", simNo);
        urlVariables.put("lat", lat);
        urlVariables.put("timestamp", timestamp);
        DefaultXMLResponse _result = null;
        try {
            // Several query keys differ from the variable names: lng goes out as long, manDownFlag
            // as flag, eventType as event_type, userId as userid and locType as loctype. The
            // platform, appversion and count pairs are fixed literals sent with every location
            // request.
            _result = this.restTemplate.exchange(this.rootUrl.concat("location&appstate={appState}&loctype={locType}&timestamp={timestamp}&accuracy={accuracy}&userid={userId}&long={lng}&lat={lat}&eventid={eventId}&nprov={nProv}&flag={manDownFlag}&simno={simNo}&sms={sms}&event_type={eventType}&platform=android&appversion=0&count=5"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse cancelJourney(String eventId) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        DefaultXMLResponse _result = null;
        try {
            // For eventId "42" the URL is the base followed by cancelJourney&eventid=42.
            _result = this.restTemplate.exchange(this.rootUrl.concat("cancelJourney&eventid={eventId}"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse checkIfStolen(String login, String password) {
        // LinkedMultiValueMap keeps insertion order, so userid is written before passwd.
        MultiValueMap<String, Object> credentials = new LinkedMultiValueMap<String, Object>();
        credentials.add("userid", login);
        credentials.add("passwd", password);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(credentials);
        DefaultXMLResponse _result = null;
        try {
            // The empty Object array means the URL has no template variables; it is always the
            // base followed by stolen.
            _result = this.restTemplate.exchange(this.rootUrl.concat("stolen"), HttpMethod.POST, requestEntity, DefaultXMLResponse.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public Categories getReports(String eventId) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        Categories _result = null;
        try {
            // The event id goes out under the key app_event_id, and the reply is converted into
            // Categories rather than DefaultXMLResponse.
            _result = this.restTemplate.exchange(this.rootUrl.concat("getReportCategories&app_event_id={eventId}"), HttpMethod.GET, null, Categories.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public LoginResponseBean doLogin(String login, String password, String gcmToken, String lat, String lng) {
        MultiValueMap<String, Object> credentials = new LinkedMultiValueMap<String, Object>();
        credentials.add("userid", login);
        credentials.add("passwd", password);
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(credentials);
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("lng", lng);
        urlVariables.put("gcmToken", gcmToken);
        urlVariables.put("lat", lat);
        LoginResponseBean _result = null;
        try {
            // The token is sent under the key registationId and lng under long; the
            // platform=android pair is a fixed literal.
            _result = this.restTemplate.exchange(this.rootUrl.concat("login&registationId={gcmToken}&lat={lat}&long={lng}&platform=android"), HttpMethod.POST, requestEntity, LoginResponseBean.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse doLogout(String eventId) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        DefaultXMLResponse _result = null;
        try {
            // Signing out is keyed only by eventId; no user id is sent.
            _result = this.restTemplate.exchange(this.rootUrl.concat("signout&eventid={eventId}"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse doForgotPassword(String email) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("email", email);
        DefaultXMLResponse _result = null;
        try {
            // The email is the only input and goes in the query string of a GET.
            _result = this.restTemplate.exchange(this.rootUrl.concat("resetPassword&email={email}"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse createMeeting(String meetingFacilityNote, String eventId, String timer, String userId, String id) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        urlVariables.put("timer", timer);
        urlVariables.put("meetingFacilityNote", meetingFacilityNote);
        urlVariables.put("id", id);
        urlVariables.put("userId", userId);
        DefaultXMLResponse _result = null;
        try {
            // For note "late", eventId "42", timer "30", userId "9" and id "3", the URL ends
            // meetingFacility&meetingFacilityNote=late&eventid=42&timer=30&userid=9&id=3.
            _result = this.restTemplate.exchange(this.rootUrl.concat("meetingFacility&meetingFacilityNote={meetingFacilityNote}&eventid={eventId}&timer={timer}&userid={userId}&id={id}"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse updateMeeting(String meetingId, String timer) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("timer", timer);
        urlVariables.put("meetingId", meetingId);
        DefaultXMLResponse _result = null;
        try {
            // Only the meeting id and the new timer value are sent; both keep their variable names
            // as query keys.
            _result = this.restTemplate.exchange(this.rootUrl.concat("updatelMeetingFacility&meetingId={meetingId}&timer={timer}"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse updatePhone(String userId, String mobile) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("mobile", mobile);
        urlVariables.put("userId", userId);
        DefaultXMLResponse _result = null;
        try {
            // userId goes out as userid and mobile under its own name; the brand key at the end is
            // fixed in the template and not filled from any argument.
            _result = this.restTemplate.exchange(this.rootUrl.concat("updateCustomerMobile&userid={userId}&mobile={mobile}&brand="), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse stopJourney(String eventId) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        DefaultXMLResponse _result = null;
        try {
            // Uses the endJourney action; cancelJourney above takes the same eventId but a
            // different action name.
            _result = this.restTemplate.exchange(this.rootUrl.concat("endJourney&eventid={eventId}"), HttpMethod.GET, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse updateGroup(EmergencyContactsSendXML emergencyContactsSendXML) {
        DefaultXMLResponse _result = null;
        try {
            // Uses the same URL, method and body type as createNewGroup, createUpdateContact,
            // deleteContactFromGroup and getAllContacts, so the operation the server performs
            // depends only on the contents of the object passed in.
            _result = this.restTemplate.exchange(this.rootUrl.concat("emergencyContact"), HttpMethod.POST, new HttpEntity(emergencyContactsSendXML), DefaultXMLResponse.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse createNewGroup(EmergencyContactsSendXML emergencyContactsSendXML) {
        DefaultXMLResponse _result = null;
        try {
            // Sends exactly the same request as updateGroup; only the object the caller fills in
            // distinguishes creation from an update.
            _result = this.restTemplate.exchange(this.rootUrl.concat("emergencyContact"), HttpMethod.POST, new HttpEntity(emergencyContactsSendXML), DefaultXMLResponse.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse uploadVideoFile(MultiValueMap<String, Object> file, String handset, String id, String fileSize) {
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(file);
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("fileSize", fileSize);
        urlVariables.put("handset", handset);
        urlVariables.put("id", id);
        DefaultXMLResponse _result = null;
        try {
            // fileSize is sent as given under the key filesize; it is not computed from the file
            // here.
            _result = this.restTemplate.exchange(this.rootUrl.concat("video&handset={handset}&id={id}&filesize={fileSize}"), HttpMethod.POST, requestEntity, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse sendReport(String reportReasonId, String reportNotes, String eventId, MultiValueMap<String, Object> file, int isHidden) {
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(file);
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        urlVariables.put("reportReasonId", reportReasonId);
        urlVariables.put("reportNotes", reportNotes);
        // Boxed int expands to its decimal text, so isHidden 1 gives hidden=1.
        urlVariables.put("isHidden", Integer.valueOf(isHidden));
        DefaultXMLResponse _result = null;
        try {
            // The notes go in the query string under report_notes, not in the body, and the event
            // id uses the key app_event_id as in getReports.
            _result = this.restTemplate.exchange(this.rootUrl.concat("submitReport&app_event_id={eventId}&report_reason_id={reportReasonId}&report_notes={reportNotes}&hidden={isHidden}"), HttpMethod.POST, requestEntity, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse createUpdateContact(EmergencyContactsSendXML emergencyContactsSendXML) {
        DefaultXMLResponse _result = null;
        try {
            // Another emergencyContact POST; whether it creates or updates is not chosen here but
            // by the object's contents.
            _result = this.restTemplate.exchange(this.rootUrl.concat("emergencyContact"), HttpMethod.POST, new HttpEntity(emergencyContactsSendXML), DefaultXMLResponse.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public UpdJourneyNewResponseXml updateDestinationPoint(JourneySendingXML dataXml) {
        UpdJourneyNewResponseXml _result = null;
        try {
            // Posts to the places action and returns UpdJourneyNewResponseXml, the same type as
            // saveDestinationPoint, which sends an identical request.
            _result = this.restTemplate.exchange(this.rootUrl.concat("places"), HttpMethod.POST, new HttpEntity(dataXml), UpdJourneyNewResponseXml.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse deleteDestinationPoint(JourneySendingXML dataXml) {
        DefaultXMLResponse _result = null;
        try {
            // Same request as the other places calls, but the reply is read as DefaultXMLResponse.
            _result = this.restTemplate.exchange(this.rootUrl.concat("places"), HttpMethod.POST, new HttpEntity(dataXml), DefaultXMLResponse.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public JourneyDataResponseXml getAllJourneyPoint(JourneySendingXML dataXml) {
        JourneyDataResponseXml _result = null;
        try {
            // Also a POST to places; only the response type, JourneyDataResponseXml, differs from
            // the other three place methods.
            _result = this.restTemplate.exchange(this.rootUrl.concat("places"), HttpMethod.POST, new HttpEntity(dataXml), JourneyDataResponseXml.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse deleteContactFromGroup(EmergencyContactsSendXML emergencyContactsSendXML) {
        DefaultXMLResponse _result = null;
        try {
            // Same emergencyContact request as the other contact methods; removal is expressed
            // only through the object passed in.
            _result = this.restTemplate.exchange(this.rootUrl.concat("emergencyContact"), HttpMethod.POST, new HttpEntity(emergencyContactsSendXML), DefaultXMLResponse.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse startJourney(JourneyObjectXML journeyObjectXML, String eventId) {
        // Only method that combines an object body with a URI variable: the journey object is the
        // body and eventId fills eventid in the query.
        HttpEntity<JourneyObjectXML> requestEntity = new HttpEntity(journeyObjectXML);
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("eventId", eventId);
        DefaultXMLResponse _result = null;
        try {
            _result = this.restTemplate.exchange(this.rootUrl.concat("startJourney&eventid={eventId}"), HttpMethod.POST, requestEntity, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse saveMandownSettings(String userId, String mandownSensitivity, String fallingSeconds, String fallingSenstivity) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("mandownSensitivity", mandownSensitivity);
        urlVariables.put("fallingSenstivity", fallingSenstivity);
        urlVariables.put("userId", userId);
        urlVariables.put("fallingSeconds", fallingSeconds);
        DefaultXMLResponse _result = null;
        try {
            // userId is renamed userid; the three setting keys keep their variable names.
            _result = this.restTemplate.exchange(this.rootUrl.concat("saveMobileSetting&userid={userId}&mandownSensitivity={mandownSensitivity}&fallingSeconds={fallingSeconds}&fallingSenstivity={fallingSenstivity}"), HttpMethod.POST, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public AvatarXMLResponse uploadNewAvatar(MultiValueMap<String, Object> avatar, String customerId) {
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(avatar);
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("customerId", customerId);
        AvatarXMLResponse _result = null;
        try {
            _result = this.restTemplate.exchange(this.rootUrl.concat("customerAvatar&customer_id={customerId}&brand="), HttpMethod.POST, requestEntity, AvatarXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DangerZonesResponseXML getDangerZones(DangerZonesSendingXML dangerZonesSendingXML) {
        DangerZonesResponseXML _result = null;
        try {
            // Posts the request object to dangerZones and reads a DangerZonesResponseXML; there
            // are no query variables.
            _result = this.restTemplate.exchange(this.rootUrl.concat("dangerZones"), HttpMethod.POST, new HttpEntity(dangerZonesSendingXML), DangerZonesResponseXML.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public EmergencyContactsResponseXML getAllContacts(EmergencyContactsSendXML emergencyContactsSendXML) {
        EmergencyContactsResponseXML _result = null;
        try {
            // Same request shape as the contact-changing methods; only the response type,
            // EmergencyContactsResponseXML, differs.
            _result = this.restTemplate.exchange(this.rootUrl.concat("emergencyContact"), HttpMethod.POST, new HttpEntity(emergencyContactsSendXML), EmergencyContactsResponseXML.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse saveAlarmSettings(String userId, String profile, String shakeStrength, String alarmSecondShake, String vibrationInTracking, String vibrationInAlert) {
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("profile", profile);
        urlVariables.put("shakeStrength", shakeStrength);
        urlVariables.put("alarmSecondShake", alarmSecondShake);
        urlVariables.put("userId", userId);
        urlVariables.put("vibrationInTracking", vibrationInTracking);
        urlVariables.put("vibrationInAlert", vibrationInAlert);
        DefaultXMLResponse _result = null;
        try {
            // profile fills all four bracketed keys: profile "2" with shakeStrength "5" builds the
            // key shakeStrength[2] with value 5, and the other three settings are keyed with [2]
            // the same way. The profile is substituted as given, with no check here.
            _result = this.restTemplate.exchange(this.rootUrl.concat("saveMobileSetting&userid={userId}&shakeStrength[{profile}]={shakeStrength}&alarmSecondShake[{profile}]={alarmSecondShake}&vibrationInTracking[{profile}]={vibrationInTracking}&vibrationInAlert[{profile}]={vibrationInAlert}"), HttpMethod.POST, null, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public UpdJourneyNewResponseXml saveDestinationPoint(JourneySendingXML dataXml) {
        UpdJourneyNewResponseXml _result = null;
        try {
            // Sends the same request as updateDestinationPoint and reads the same response type.
            _result = this.restTemplate.exchange(this.rootUrl.concat("places"), HttpMethod.POST, new HttpEntity(dataXml), UpdJourneyNewResponseXml.class, new Object[0]).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }

    @Override
    public DefaultXMLResponse uploadDocument(String title, String description, String type, String customerId, String datetime, String lat, String lon, MultiValueMap<String, Object> file) {
        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(file);
        HashMap<String, Object> urlVariables = new HashMap();
        urlVariables.put("datetime", datetime);
        urlVariables.put("customerId", customerId);
        urlVariables.put("description", description);
        urlVariables.put("lon", lon);
        urlVariables.put("title", title);
        urlVariables.put("type", type);
        urlVariables.put("lat", lat);
        DefaultXMLResponse _result = null;
        try {
            // customerId is renamed customer_id; the other six keys keep their variable names.
            _result = this.restTemplate.exchange(this.rootUrl.concat("documentUpload&title={title}&description={description}&type={type}&customer_id={customerId}&datetime={datetime}&lat={lat}&lon={lon}"), HttpMethod.POST, requestEntity, DefaultXMLResponse.class, urlVariables).getBody();
        } catch (RestClientException e) {
            if (this.restErrorHandler == null) {
                throw e;
            }
            this.restErrorHandler.onRestClientExceptionThrown(e);
        }
        return _result;
    }
}
