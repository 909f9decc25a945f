package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * data of the avatar upload answer: src is the new avatar's URL.
 */
@Root(strict = false)
public class avatarXMLData {
    @Element(required = false)
    public String src;
}
