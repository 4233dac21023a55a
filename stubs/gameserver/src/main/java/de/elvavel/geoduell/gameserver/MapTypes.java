/*
 * GeoDuell game-server stand-in (NOT the real game server): loads the map types it hands out from
 * the maptypes.json data file on its classpath.
 */
package de.elvavel.geoduell.gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elvavel.geoduell.model.MapTypeEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Turns the compact data file (code, names, area, cities, children) into full MapTypeEntity graphs
 * with stable ids: UUID.nameUUIDFromBytes of the code for a map type, of "code/area/i",
 * "code/city/i" and "parent/child" for its rows.
 */
final class MapTypes {

    /** Owner of all map types handed out by the stand-in. */
    static final UUID OWNER_ID = stableId("gameserver");

    private MapTypes() {
    }

    static UUID stableId(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    static List<MapTypeEntity> load(String resource) throws IOException {
        InputStream in = MapTypes.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("resource not found: " + resource);
        }
        JsonObject root;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(reader).getAsJsonObject();
        }
        Gson gson = new Gson();
        List<MapTypeEntity> result = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("mapTypes")) {
            JsonObject source = element.getAsJsonObject();
            String code = source.get("code").getAsString();
            String id = stableId(code).toString();

            JsonObject entity = new JsonObject();
            entity.addProperty("id", id);
            entity.addProperty("accountId", OWNER_ID.toString());
            entity.addProperty("name", source.get("name").getAsString());
            entity.addProperty("nameDE", source.get("nameDE").getAsString());
            entity.addProperty("countryCode", code);

            JsonArray area = new JsonArray();
            JsonArray vertices = source.has("area") ? source.getAsJsonArray("area") : new JsonArray();
            for (int i = 0; i < vertices.size(); i++) {
                JsonArray latLng = vertices.get(i).getAsJsonArray();
                JsonObject row = new JsonObject();
                row.addProperty("id", stableId(code + "/area/" + i).toString());
                row.addProperty("mapTypeId", id);
                row.addProperty("orderIndex", i);
                row.addProperty("latitude", latLng.get(0).getAsDouble());
                row.addProperty("longitude", latLng.get(1).getAsDouble());
                area.add(row);
            }
            entity.add("coordinateArea", area);

            JsonArray collection = new JsonArray();
            JsonArray cities = source.has("cities") ? source.getAsJsonArray("cities") : new JsonArray();
            for (int i = 0; i < cities.size(); i++) {
                JsonArray latLng = cities.get(i).getAsJsonArray();
                JsonObject row = new JsonObject();
                row.addProperty("id", stableId(code + "/city/" + i).toString());
                row.addProperty("mapTypeId", id);
                row.addProperty("latitude", latLng.get(0).getAsDouble());
                row.addProperty("longitude", latLng.get(1).getAsDouble());
                collection.add(row);
            }
            entity.add("coordinateCollection", collection);

            JsonArray subMapTypes = new JsonArray();
            JsonArray children = source.has("children") ? source.getAsJsonArray("children") : new JsonArray();
            for (JsonElement child : children) {
                String childCode = child.getAsString();
                JsonObject row = new JsonObject();
                row.addProperty("id", stableId(code + "/" + childCode).toString());
                row.addProperty("parentMapTypeId", id);
                row.addProperty("childMapTypeId", stableId(childCode).toString());
                subMapTypes.add(row);
            }
            entity.add("subMapTypes", subMapTypes);

            result.add(gson.fromJson(entity, MapTypeEntity.class));
        }
        return result;
    }
}
