package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Root;

/**
 * The "erc" element of the login response; its content is not used.
 */
@Root(strict = false)
public class ErcNumersObject {
}
