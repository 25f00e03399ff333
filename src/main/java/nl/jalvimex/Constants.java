package nl.jalvimex;

/**
 * Configuration parameters.
 */
public final class Constants {

    /**
     * Google API project id registered to use GCM.
     */
    public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

    /**
     * Server URL.
     */
    public static final String SERVER_URL = "http://app-server.example/v1";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String MSG = "msg";

    /**
     * Intent's extra that contains the registration ID.
     */
    public static final String REG_ID = "regId";
    
    /**
     * Intent's extra that contains the from ID.
     */
    public static final String FROM = "chatId";

    /**
     * Intent's extra that contains the to ID.
     */
    public static final String TO = "chatId2";

    /**
     * Profile ID
     */
    public static final String PROFILE_ID = "profile_id";
}
