package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict = false, unmapped elements are ignored. "place" and the result fields may be absent:
 * a refused request comes back without "place".
 */
@Root(name = "response", strict = false)
public class UpdJourneyNewResponseXml {
	@Element(name = "place", required = false)
	public JourneySendingDataXml data;
	@Element(name = "result", required = false)
	public String result;
	@Element(name = "result_message", required = false)
	public String result_message;
}
