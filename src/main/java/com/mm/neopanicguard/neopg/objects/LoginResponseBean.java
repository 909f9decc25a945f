package com.mm.neopanicguard.neopg.objects;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class LoginResponseBean {

    @Element(name = "autologin_link", required = false)
    public String autologin_link;

    @Element(name = "erc", required = false)
    public ErcNumersObject erc;

    @Element(name = "evidences", required = false)
    public EvidenceButton evidenceButton;

    @Element(name = "result", required = false)
    public String result;

    @Element(name = "result_message", required = false)
    public String result_message;

    @Element(name = "inside_footprint", required = false)
    public int inside_footprint;

    @Element(name = "mobileSettings", required = false)
    public MobileSettings mobileSettings;

    @Element(name = "mobileSettingsDefaults", required = false)
    public MobileSettings mobileSettingsDefaults;

    @ElementList(entry = "button", name = "appDinamicMenuButtons", required = false)
    public List<DynamicMenuButton> dynamicMenuButtons;

    @Element(required = false)
    public Userdetails userdetails;

    @Element(name = "trackingLevelLow", required = false)
    public int trackingLevelLow = 120;

    @Element(name = "trackingLevelMedium", required = false)
    public int trackingLevelMedium = 60;

    @Element(name = "trackingLevelHigh", required = false)
    public int trackingLevelHigh = 20;

    public int getTrackingLevelLow() {
        return trackingLevelLow < 1 ? 120 : trackingLevelLow;
    }

    public int getTrackingLevelMedium() {
        return trackingLevelMedium < 1 ? 60 : trackingLevelMedium;
    }

    public int getTrackingLevelHigh() {
        return trackingLevelHigh < 1 ? 20 : trackingLevelHigh;
    }
}
