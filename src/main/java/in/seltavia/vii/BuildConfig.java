package in.seltavia.vii;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
