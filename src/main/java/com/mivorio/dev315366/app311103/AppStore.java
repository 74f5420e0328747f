package com.mivorio.dev315366.app311103;

public enum AppStore {
    GOOGLE_PLAY(0),    // google play
    AMAZON_APP_STORE(1), // amazon app store
    SAMSUNG_APP_STORE(2); // samsung app store

    private final int code;

    private AppStore(int code) {
        this.code = code;
    }

    // the first store with code 0 is used, google play otherwise
    public static AppStore detectStore() {
        AppStore res;

        // With the codes set in the constructors this first branch always holds, so GOOGLE_PLAY is
        // returned. Moving code 0 to another store changes the result.
        if (GOOGLE_PLAY.code == 0) {
            res = GOOGLE_PLAY;
        }
        else if (AMAZON_APP_STORE.code == 0) {
            res = AMAZON_APP_STORE;
        }
        else if (SAMSUNG_APP_STORE.code == 0) {
            res = SAMSUNG_APP_STORE;
        }
        else {
            res = GOOGLE_PLAY;
        }

        return res;
    }
}
