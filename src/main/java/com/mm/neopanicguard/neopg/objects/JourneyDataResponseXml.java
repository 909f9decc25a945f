package com.mm.neopanicguard.neopg.objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class JourneyDataResponseXml {
    @Element(name = "result",required = false)
    public String result;

    @Element(name = "result_message",required = false)
    public String result_message;

    @Element(name = "customer_id",required = false)
    public String customer_id;

    @ElementArray(required = false)
    public PlaceFromXml[] places;

    public void addPlace(JourneySendingDataXml place){
        if (places == null) places = new PlaceFromXml[0];
        int newSize = places.length + 1;
        PlaceFromXml[] tmpplaces = places.clone();
        places = new PlaceFromXml[newSize];
        System.arraycopy(tmpplaces, 0, places, 0, newSize - 1);
        places[newSize - 1] = new PlaceFromXml();
        places[newSize - 1].id = place.id;
        places[newSize - 1].name = place.name;
        places[newSize - 1].address = place.address;
        places[newSize - 1].lat = place.lat;
        places[newSize - 1].lng = place.lng;
    }

    public void removePlace(int id){
        int newSize = places.length - 1;
        PlaceFromXml[] tmpplaces = places.clone();
        places = new PlaceFromXml[newSize];
        int j =0;

        for(int i = 0; i< tmpplaces.length && j < places.length; i++){
            if(Integer.valueOf(tmpplaces[i].id) != id){
                places[j] = tmpplaces[i];
                j++;
            }
        }
    }

    public PlaceFromXml getPlaceById(String id) {
        for (PlaceFromXml placeFromXml : places) {
            if (placeFromXml.id.equals(id)) {
                return placeFromXml;
            }
        }
        return null;
    }

    public PlaceFromXml getPlaceById(int id) {
        return getPlaceById(String.valueOf(id));
    }

}

// <response>
// <result>success</result>
// <result_message></result_message>
// <customer_id>1</customer_id>
// <places>
// <place>
// <id></id>
// <customer_id></customer_id>
// <name></name>
// <address></address>
// <lat></lat>
// <lng></lng>
// </place>
// </places>
// </response>
