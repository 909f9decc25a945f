package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "journey")
public class JourneyObjectXML {
    @Element
    public StartJourneyXml start = new StartJourneyXml();
    @Element
    public FinishJourneyXml finish = new FinishJourneyXml();
    @Element(required = false)
    public String note;
}

// <journey>
// <start>.... </start>
// <finish>.... </finish>
// <note></note>
// </journey>
