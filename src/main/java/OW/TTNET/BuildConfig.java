package OW.TTNET;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
