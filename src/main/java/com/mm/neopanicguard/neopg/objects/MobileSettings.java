package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Man-down and alarm profile settings from the login response (the user's and the defaults).
 */
@Root(strict = false)
public class MobileSettings {
    @Element(required = false)
    public ManDown manDown;
    @Element(required = false)
    public AlarmProfiles alarmProfiles;

    @Root(strict = false)
    public static class ManDown {
        @Element(required = false)
        public int mandownSensitivity;
        @Element(required = false)
        public int fallingSenstivity;
        @Element(required = false)
        public double fallingSeconds;
    }

    @Root(strict = false)
    public static class AlarmProfiles {
        @Element(required = false)
        public AlarmProfile personal;
        @Element(required = false)
        public AlarmProfile deterrent;
        @Element(required = false)
        public AlarmProfile stealth;
    }

    /**
     * pulseEnabled and heartbeatEnabled stay null when not sent; callers then use the defaults.
     */
    @Root(strict = false)
    public static class AlarmProfile {
        @Element(required = false)
        public int shakeStrength;
        @Element(required = false)
        public int alarmSecondShake;
        @Element(required = false)
        public Integer pulseEnabled;
        @Element(required = false)
        public Integer heartbeatEnabled;
    }
}
