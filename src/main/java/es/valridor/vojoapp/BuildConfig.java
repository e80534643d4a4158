package es.valridor.vojoapp;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
