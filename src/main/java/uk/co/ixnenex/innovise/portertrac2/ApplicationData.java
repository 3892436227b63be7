/*
 * Static helpers that store the service base URL in private shared preferences, convert dates to
 * and from text, report the current Wi-Fi network identity and handle null strings. The date
 * helpers read their pattern from the UserSession singleton on every call, so that format must be
 * available before they run. Any failure while parsing or formatting returns null rather than
 * throwing.
 */
package uk.co.ixnenex.innovise.portertrac2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import uk.co.ixnenex.innovise.portertrac2.model.UserSession;

public class ApplicationData {
    public static final String PREFS_FILE = "uk.co.innovise.portertrac2.pref";
    public static final String PREFS_FILE_URL = "service_api_url";


    /**
     * Returns null when there is no context or when no URL has been saved yet; LoginActivity
     * treats that null as not configured.
     */
    public static final String getBaseURL(Context scope){
        if(scope == null) return null;
        SharedPreferences settings = scope.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return settings.getString(PREFS_FILE_URL, null);
    }

    public static final void setBaseURL(Context scope, String URL){
        if(scope == null ) return;
        SharedPreferences settings = scope.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEd = settings.edit();
        settingsEd.putString(PREFS_FILE_URL, URL);
        // commit() writes synchronously, so a getBaseURL call made straight afterwards sees the
        // new value.
        settingsEd.commit();
    }

    public static final Date DateFromJSON(String JSONDate){
        SimpleDateFormat sdf;
        try{
            // The X pattern letter adds an ISO 8601 zone, so the text must end with an offset such
            // as +01:00 or Z; any error, including a missing session format, gives null.
            sdf = new SimpleDateFormat(UserSession.getInstance().getDateFormat()+"X");
            return sdf.parse(JSONDate);
        } catch (Exception e){}
        return null;
    }

    public static final String DateToJSON(Date date, boolean returnUTC){
        SimpleDateFormat sdf;
        try{
            if(returnUTC){
                // In UTC mode the time is shifted to UTC and a literal Z is appended; otherwise
                // the Z letter writes the local offset, such as +0100.
                sdf = new SimpleDateFormat(UserSession.getInstance().getDateFormat()+"'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                sdf = new SimpleDateFormat(UserSession.getInstance().getDateFormat()+"Z");
            }
            return sdf.format(date);
        } catch (Exception e){}
        return null;
    }

    /**
     * Formats the current time in local time with a numeric offset, through DateToJSON(Date).
     */
    public static final String DateToJSON(){
        return DateToJSON(new Date());
    }

    public static final String DateToJSON(boolean returnUTC){
        return DateToJSON(new Date(), returnUTC);
    }
    public static final String DateToJSON(Date date){
        return DateToJSON(date,false);
    }

    public static String getAPN(Context context) {
        WifiManager manager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        String ssid = "unknown connection";

        WifiInfo info = manager.getConnectionInfo();

        // The SSID or BSSID is read only after the supplicant has finished associating; before
        // that, the placeholder text is returned.
        if (info.getSupplicantState() == SupplicantState.COMPLETED) {

            ssid = UserSession.getInstance().useAccessPointBSSID()?info.getBSSID():info.getSSID();

        }
        return ssid;
    }

    public static boolean NullOrEmpty(String value){
        return value == null ? true : value.isEmpty();
    }

    /**
     * Any exception from toString, including the NullPointerException thrown for a null value,
     * returns the fallback.
     */
    public static String IfNull(Object value, String isNull){
        try{
            return value.toString();
        } catch (Exception e){
            return isNull;
        }
    }

}
