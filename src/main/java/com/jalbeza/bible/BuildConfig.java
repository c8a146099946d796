package com.jalbeza.bible;

public final class BuildConfig {
    public static final String LOCAL_STORAGE_PATH = "bibleIndonesian";
    public static final String OLD_TESTAMENT = "Perjanjian Lama";
    public static final String NEW_TESTAMENT = "Perjanjian Baru";
    public static final String OLD_TESTAMENT_SECOND = "Old Testament";
    public static final String NEW_TESTAMENT_SECOND = "New Testament";
    public static final boolean IS_CATHOLIC = false;
    public static final boolean HAS_TTS = true;
    public static final boolean HAS_AUDIO = true;
    public static final boolean AUDIO_FREE = true;
    public static final boolean HAS_PAID = true;
    public static final boolean IS_PAID = false;
    public static final boolean IS_BILINGUAL = true;

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String EMAIL_SUBJECT = "[Android]Suggestions for Free Indonesian Bible";
    public static final String APPLICATION_ID = "com.jalbeza.bible.indonesian";
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "2.3.1";
    public static final String ADMOB_OPEN_ID = "YOUR_ADMOB_OPEN_ID";
    public static final String BANNER_AD_UNIT_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static final String CONFIG_FILE = "bible_20230925.json";


    public static final String FLAVOR = "indonesian_free";
}
