/*
 * Callback type that receives the outcome of a GCM registration.
 */
package nl.jalvimex.gcm;

public interface GcmListener {
    public void onGCMRegistrationComplete(boolean success, String gcmId);
}
