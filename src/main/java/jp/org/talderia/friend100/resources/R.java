package jp.org.talderia.friend100.resources;

public final class R {

    public static final class string {
        public static final int app_id = 2131296256;
    }
}
