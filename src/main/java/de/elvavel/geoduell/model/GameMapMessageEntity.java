/*
 * Maps one message a player leaves on a game map in gd_game_map_message via GameMapMessageDao.
 * Each message is anchored at a latitude/longitude and can carry any mix of optional payloads: a
 * text, an integer sound value, and voice and photo bytes stored as binary blobs. Two flags record
 * whether the message shows on the map and in street view. distanceInMeter has no @DatabaseField,
 * so it lives only in memory; it reads 0.0 until a caller sets it after loading or building the
 * message.
 */
package de.elvavel.geoduell.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.elvavel.geoduell.dao.GameMapMessageDao;

import java.util.UUID;

@DatabaseTable(daoClass = GameMapMessageDao.class, tableName = GameMapMessageEntity.TABLE_NAME)
public class GameMapMessageEntity {

    // region constants
    public static final String TABLE_NAME = "gd_game_map_message";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MAP_ID = "map_id";
    public static final String COLUMN_PLAYER_ID = "player_id";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_TEXT_MESSAGE = "text_message";
    public static final String COLUMN_SOUND_MESSAGE = "sound_message";
    public static final String COLUMN_VOICE_MESSAGE = "voice_message";
    public static final String COLUMN_PHOTO_MESSAGE = "photo_message";
    public static final String COLUMN_MAP_VISIBLE = "map_visible";
    public static final String COLUMN_STREET_VIEW_VISIBLE = "street_view_visible";
    // endregion

    GameMapMessageEntity() {
    }

    /**
     * The payloads stay null here and are attached afterwards through their setters. The map id,
     * player id and position have no setters, so they are fixed from this point on.
     */
    public GameMapMessageEntity(UUID gameMapId, UUID gamePlayerId,
                                double latitude, double longitude,
                                boolean mapVisible, boolean streetViewVisible) {
        this.gameMapId = gameMapId;
        this.gamePlayerId = gamePlayerId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapVisible = mapVisible;
        this.streetViewVisible = streetViewVisible;
    }

    // region attributes

    @DatabaseField(id = true, columnName = COLUMN_ID)
    private UUID id = UUID.randomUUID();

    @DatabaseField(canBeNull = false, columnName = COLUMN_MAP_ID)
    private UUID gameMapId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_PLAYER_ID)
    private UUID gamePlayerId;

    /**
     * A boxed Double filled from a primitive argument, so a constructed message never holds null
     * here; only an instance from the no-arg constructor does, until ORMLite fills it.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_LATITUDE)
    private Double latitude;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LONGITUDE)
    private Double longitude;

    @DatabaseField(canBeNull = true, columnName = COLUMN_TEXT_MESSAGE)
    private String textMessage;

    /**
     * Nullable, so null marks a message that carries no sound value.
     */
    @DatabaseField(canBeNull = true, columnName = COLUMN_SOUND_MESSAGE)
    private Integer soundMessage;

    /**
     * Stored as a BYTE_ARRAY blob column. The setter keeps the caller's array by reference, so
     * changing that array afterwards changes what gets saved.
     */
    @DatabaseField(canBeNull = true, columnName = COLUMN_VOICE_MESSAGE, dataType = DataType.BYTE_ARRAY)
    private byte[] voiceMessage;

    @DatabaseField(canBeNull = true, columnName = COLUMN_PHOTO_MESSAGE, dataType = DataType.BYTE_ARRAY)
    private byte[] photoMessage;

    @DatabaseField(canBeNull = false, columnName = COLUMN_MAP_VISIBLE)
    private boolean mapVisible;

    @DatabaseField(canBeNull = false, columnName = COLUMN_STREET_VIEW_VISIBLE)
    private boolean streetViewVisible;

    // endregion

    // not persisted

    private double distanceInMeter;

    // region getter/setter
    public UUID getId() {
        return id;
    }

    public UUID getGameMapId() {
        return gameMapId;
    }

    public UUID getGamePlayerId() {
        return gamePlayerId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public Integer getSoundMessage() {
        return soundMessage;
    }

    public void setSoundMessage(Integer soundMessage) {
        this.soundMessage = soundMessage;
    }

    public byte[] getVoiceMessage() {
        return voiceMessage;
    }

    public void setVoiceMessage(byte[] voiceMessage) {
        this.voiceMessage = voiceMessage;
    }

    public byte[] getPhotoMessage() {
        return photoMessage;
    }

    public void setPhotoMessage(byte[] photoMessage) {
        this.photoMessage = photoMessage;
    }

    public boolean isMapVisible() {
        return mapVisible;
    }

    public void setMapVisible(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    public boolean isStreetViewVisible() {
        return streetViewVisible;
    }

    public void setStreetViewVisible(boolean streetViewVisible) {
        this.streetViewVisible = streetViewVisible;
    }

    /**
     * Holds whatever the last setDistanceInMeter call stored, or 0.0 if it was never called.
     */
    public double getDistanceInMeter() {
        return distanceInMeter;
    }

    /**
     * Kept only in memory; saving and reloading the row loses the value, and it reads 0.0 again.
     */
    public void setDistanceInMeter(double distanceInMeter) {
        this.distanceInMeter = distanceInMeter;
    }
    // endregion
}
