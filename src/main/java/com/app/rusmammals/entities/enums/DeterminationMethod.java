package com.app.rusmammals.entities.enums;

/**
 * How the species was determined. The order of the constants is the order of the spinner.
 */
public enum DeterminationMethod {
    MORPHOLOGY(1, "По внешнему виду"),
    BIOACOUSTIC(2, "По голосу"),
    LIFE_TRACE(3, "По следам жизнедеятельности"),
    PAW_TRACK(4, "По следам лап");

    private final int id;
    private final String description;

    DeterminationMethod(int id, String description) {
        this.id = id;
        this.description = description;
    }

    /** The id of this method on the server. */
    public int getId() {
        return id;
    }

    public static String[] getDescriptions() {
        String[] descriptions = new String[values().length];
        for (DeterminationMethod method : values()) {
            descriptions[method.ordinal()] = method.description;
        }
        return descriptions;
    }
}
