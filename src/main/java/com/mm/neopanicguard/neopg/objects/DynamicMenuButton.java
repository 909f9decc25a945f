package com.mm.neopanicguard.neopg.objects;

import android.graphics.drawable.Drawable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A slide-menu button sent by the server. drawable is loaded from iconUrl and not serialized.
 */
@Root(strict = false)
public class DynamicMenuButton {
    @Element(required = false)
    public String title;
    @Element(required = false)
    public String iconUrl;
    @Element(required = false)
    public String linkUrl;

    public Drawable drawable;
}
