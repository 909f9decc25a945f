package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict = false, unmapped elements are ignored. "place" must be present, and the result
 * fields may be absent.
 */
@Root(name = "response", strict = false)
public class UpdJourneyNewResponseXml {
	@Element(name = "place")
	public JourneySendingDataXml data = new JourneySendingDataXml();
	@Element(name = "result", required = false)
	public String result;
	@Element(name = "result_message", required = false)
	public String result_message;
}
