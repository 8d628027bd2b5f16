package com.app.rusmammals.entities;

import android.os.Parcel;

/**
 * An entry as the list of entries hands it to the form: the fields of Entry, with the author
 * also read as its creator.
 */
public class SpecieEntry extends Entry {
    public SpecieEntry() {
    }

    protected SpecieEntry(Parcel in) {
        super(in);
    }

    public String getCreator() {
        return getAuthor();
    }

    public static final Creator<SpecieEntry> CREATOR = new Creator<SpecieEntry>() {
        @Override
        public SpecieEntry createFromParcel(Parcel in) {
            return new SpecieEntry(in);
        }

        @Override
        public SpecieEntry[] newArray(int size) {
            return new SpecieEntry[size];
        }
    };
}
