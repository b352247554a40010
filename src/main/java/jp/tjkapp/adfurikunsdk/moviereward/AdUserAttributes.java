package jp.tjkapp.adfurikunsdk.moviereward;

import com.veltanex.sdk.VeltaNex;

/**
 * Static holder, so these attributes are shared by every ad in the process.
 */
class AdUserAttributes {

    private static AdfurikunSdk.Gender gender = AdfurikunSdk.Gender.OTHER;
    private static int age;
    private static boolean hasUserConsent;

    protected static void setGender(AdfurikunSdk.Gender gender) {
        // The gender is passed to VeltaNex as its enum ordinal, so reordering Gender changes the
        // value sent.
        VeltaNex.setUserAttribute("gender", gender.ordinal());
        AdUserAttributes.gender = gender;
    }

    protected static AdfurikunSdk.Gender getGender() {
        return gender;
    }

    protected static void setAge(int age) {
        // Negative ages are dropped without an error; zero is accepted.
        if (age < 0) {
            return;
        }
        VeltaNex.setUserAttribute("age", age);
        AdUserAttributes.age = age;
    }

    protected static boolean hasUserConsent() {
        return hasUserConsent;
    }

    /**
     * This flag is only stored here and is not passed to VeltaNex.
     */
    protected static void setHasUserConsent(boolean hasUserConsent) {
        AdUserAttributes.hasUserConsent = hasUserConsent;
    }

    protected static int getAge() {
        return age;
    }
}
