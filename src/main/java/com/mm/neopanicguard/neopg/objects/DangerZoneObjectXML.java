package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DangerZoneObjectXML {

    @Element(name = "id", required = false)
    public String id;

    @Element(name = "name", required = false)
    public String name;

    @Element(name = "coords", required = false)
    public String coords;

    public ArrayList<LatLng> formatedCoords = new ArrayList<LatLng>();

    public DangerZoneObjectXML(@Element(name = "id") String id,
                               @Element(name = "name") String name,
                               @Element(name = "coords") String coords) {
        this.id = id;
        this.name = name;
        convertCoordsToArrayList(coords);
    }


    private void convertCoordsToArrayList(String coords) {
        String[] latLngStringArray = coords.split(",");
        for (String s : latLngStringArray) {
            String[] latLngString = s.split(" ");
            Double.parseDouble(latLngString[1]);
            formatedCoords.add(new LatLng(Double.parseDouble(latLngString[0]), Double.parseDouble(latLngString[1])));
        }
    }

}
