package com.mm.neopanicguard.neopg.objects;

import android.graphics.drawable.Drawable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The evidence menu button, shown when enabled is 1. drawable is loaded from iconUrl and not
 * serialized.
 */
@Root(strict = false)
public class EvidenceButton {
    @Element(required = false)
    public int enabled;
    @Element(required = false)
    public String title;
    @Element(required = false)
    public String iconUrl;

    public Drawable drawable;
}
