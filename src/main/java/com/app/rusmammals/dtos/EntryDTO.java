/*
 * Write-only holder that Gson turns into the JSON body of postEntry. Every value is a string, so
 * callers convert numbers, ids and the date before setting them. Unset fields stay null, and by
 * default Gson leaves null fields out of the JSON.
 */
package com.app.rusmammals.dtos;

/**
 * The JSON body of an entry sent to the server.
 */
public class EntryDTO {
    /**
     * Gson uses the field names as JSON keys, so renaming a field changes the request the server
     * receives.
     */
    private String author;
    private String bindingAccuracy;
    private String dataSourceId;
    private String dateOfObservation;
    private String placeDescription;
    private String speciesId;
    private String determinationMethodId;
    private String latitude;
    private String longitude;
    private String comment;
    private String animalsNumber;
    private String uuid;

    /**
     * Each setter only stores its value; nothing is checked or trimmed here.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBindingAccuracy(String bindingAccuracy) {
        this.bindingAccuracy = bindingAccuracy;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setDateOfObservation(String dateOfObservation) {
        this.dateOfObservation = dateOfObservation;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public void setSpeciesId(String speciesId) {
        this.speciesId = speciesId;
    }

    public void setDeterminationMethodId(String determinationMethodId) {
        this.determinationMethodId = determinationMethodId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAnimalsNumber(String animalsNumber) {
        this.animalsNumber = animalsNumber;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
