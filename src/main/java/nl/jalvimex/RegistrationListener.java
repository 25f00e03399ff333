package nl.jalvimex;

public interface RegistrationListener {
    /**
     * Called once registration ends. chat_ids carries the ids returned alongside the success flag.
     */
    void onRegistrationComplete(boolean success, String[] chat_ids);
}
