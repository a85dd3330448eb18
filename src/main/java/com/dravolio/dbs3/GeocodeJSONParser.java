package com.dravolio.dbs3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a geocoding answer: one map per entry of "results", with the keys "formatted_address",
 * "lat" and "lng" (the last two from geometry.location).
 */
public class GeocodeJSONParser {

    public GeocodeJSONParser() {
    }

    /**
     * An answer without "results" or with a malformed entry gives the places read before it,
     * possibly none.
     */
    public List<HashMap<String, String>> parse(JSONObject jObject) {
        List<HashMap<String, String>> places = new ArrayList<>();
        try {
            JSONArray jPlaces = jObject.getJSONArray("results");
            for (int i = 0; i < jPlaces.length(); i++) {
                JSONObject jPlace = jPlaces.getJSONObject(i);
                JSONObject jLocation = jPlace.getJSONObject("geometry").getJSONObject("location");

                HashMap<String, String> place = new HashMap<>();
                place.put("formatted_address", jPlace.getString("formatted_address"));
                place.put("lat", jLocation.getString("lat"));
                place.put("lng", jLocation.getString("lng"));
                places.add(place);
            }
        } catch (JSONException e) {
        }
        return places;
    }
}
