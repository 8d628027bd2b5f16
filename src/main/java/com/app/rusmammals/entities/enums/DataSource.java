package com.app.rusmammals.entities.enums;

/**
 * Where the observation comes from. The order of the constants is the order of the spinner.
 */
public enum DataSource {
    PHOTO(1, "Фото"),
    VIDEO(2, "Видео"),
    DISTANCE(3, "Наблюдение на расстоянии"),
    HANDLE(4, "Животное в руках");

    private final int id;
    private final String description;

    DataSource(int id, String description) {
        this.id = id;
        this.description = description;
    }

    /** The id of this source on the server. */
    public int getId() {
        return id;
    }

    public static String[] getDescriptions() {
        String[] descriptions = new String[values().length];
        for (DataSource dataSource : values()) {
            descriptions[dataSource.ordinal()] = dataSource.description;
        }
        return descriptions;
    }
}
