/*
 * Room row of the entries table that can also travel between activities as a Parcelable, for
 * example in intent extras. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so both must change together. verifiedFields decides whether the
 * entry may be sent: it checks the date, then both coordinates.
 */
package com.app.rusmammals.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;

import org.joda.time.LocalDate;

/**
 * An observation, kept in the local database. id is the server's id once the entry is sent.
 */
@Entity(tableName = "entries")
public class Entry implements Parcelable {
    /**
     * Room assigns it on insert when it is null; a row to be updated needs it set.
     */
    @PrimaryKey(autoGenerate = true)
    private Long localId;
    private Long id;
    private Long specieId;
    private DataSource dataSource;
    private DeterminationMethod determinationMethod;
    /** In metres. */
    private Integer accuracy;
    private Double latitude;
    private Double longitude;
    private String placeDescription;
    /**
     * Kept in the table as text through AppDatabase's converters.
     */
    private LocalDate dateOfObservation;
    private String comment;
    private Integer animalCount;
    private String author;
    /** Paths separated by ';'. */
    private String photos;
    private boolean loaded;

    public Entry() {
    }

    @Ignore
    protected Entry(Parcel in) {
        // The class loader lets readValue rebuild the enums and the Joda LocalDate, which
        // writeValue stores as Serializable values; boxed nulls read back as null.
        ClassLoader loader = Entry.class.getClassLoader();
        localId = (Long) in.readValue(loader);
        id = (Long) in.readValue(loader);
        specieId = (Long) in.readValue(loader);
        dataSource = (DataSource) in.readValue(loader);
        determinationMethod = (DeterminationMethod) in.readValue(loader);
        accuracy = (Integer) in.readValue(loader);
        latitude = (Double) in.readValue(loader);
        longitude = (Double) in.readValue(loader);
        // writeString and readString keep null, so strings need no marker.
        placeDescription = in.readString();
        dateOfObservation = (LocalDate) in.readValue(loader);
        comment = in.readString();
        animalCount = (Integer) in.readValue(loader);
        author = in.readString();
        photos = in.readString();
        // The boolean travels as an int, with 1 for true.
        loaded = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format and must match the constructor field for field; e.g.
        // swapping latitude and longitude on one side only silently swaps the coordinates.
        dest.writeValue(localId);
        dest.writeValue(id);
        dest.writeValue(specieId);
        dest.writeValue(dataSource);
        dest.writeValue(determinationMethod);
        dest.writeValue(accuracy);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeString(placeDescription);
        dest.writeValue(dateOfObservation);
        dest.writeString(comment);
        dest.writeValue(animalCount);
        dest.writeString(author);
        dest.writeString(photos);
        dest.writeInt(loaded ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Rebuilds an Entry from a parcel; SpecieEntry declares its own CREATOR so that it comes back
     * as a SpecieEntry.
     */
    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    /**
     * Returns null when the entry can be sent to the server, else the message to show.
     */
    public String verifiedFields() {
        // The date is checked first, so an entry lacking both the date and the coordinates reports
        // the date. Species, count and other fields are not checked.
        if (dateOfObservation == null) {
            return "Укажите дату наблюдения";
        }
        // Either coordinate alone is not enough.
        if (latitude == null || longitude == null) {
            return "Укажите координаты";
        }
        return null;
    }

    /**
     * Room reads and writes the private fields through these getter and setter pairs, so each
     * stored field needs both.
     */
    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSpecieId() {
        return specieId;
    }

    public void setSpecieId(Long specieId) {
        this.specieId = specieId;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DeterminationMethod getDeterminationMethod() {
        return determinationMethod;
    }

    public void setDeterminationMethod(DeterminationMethod determinationMethod) {
        this.determinationMethod = determinationMethod;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getPlaceDescription() {
        return placeDescription;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public LocalDate getDateOfObservation() {
        return dateOfObservation;
    }

    public void setDateOfObservation(LocalDate dateOfObservation) {
        this.dateOfObservation = dateOfObservation;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getAnimalCount() {
        return animalCount;
    }

    public void setAnimalCount(Integer animalCount) {
        this.animalCount = animalCount;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
