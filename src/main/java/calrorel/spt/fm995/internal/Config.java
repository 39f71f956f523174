package calrorel.spt.fm995.internal;

public class Config {

    /**
     * Default map coordinates, which the marker factory uses as its initial position. The double
     * literals are narrowed to float.
     */
    public static float DefaultLatitude() {return (float)13.763924;}
    public static float DefaultLongitude() {return (float)100.539710;}
    public static int DefaultZoomLevel() {return 13;}
    public static boolean isDebug() {return false;}

    /**
     * Base URL of the server every request goes to; by default the stand-in server on this
     * machine. Tests point it at their own server with setServerUrl.
     */
    private static String serverUrl = "http://127.0.0.1:8995";
    public static String ServerUrl() {return serverUrl;}
    public static void setServerUrl(String url) {serverUrl = url;}

    /**
     * Number called when requestLIS is given no phone number, and always the one called after the
     * SMS fallback.
     */
    public static String CallCenter() {
        return "tel:1255";
    }
}
