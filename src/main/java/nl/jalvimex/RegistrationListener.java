package nl.jalvimex;

public interface RegistrationListener {
    /**
     * Called once registration ends. uid_secret holds the UID and secret, or on failure the error text first.
     */
    void onRegistrationComplete(boolean success, String[] uid_secret);
}
