/*
 * Reads an identity's offline limits from JSON, using -1 for each value that is null or absent, so
 * both fields are non-null after the JSON constructor.
 */
package alletor.nedapaccess.com.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public final class SecurityData {
    public Number maxOfflineUsage;
    public Number automaticRevocationTime;


    public SecurityData() {}

    public SecurityData( final JSONObject json ) {
        // isNull is true for an absent key as well as an explicit null. optInt gives 0, not -1,
        // for a present value that is not a number.
        int maxTimeOfflineUsage = json.isNull( "maxTimeOfflineUsage" ) ? -1 : json.optInt( "maxTimeOfflineUsage" );
        maxOfflineUsage = maxTimeOfflineUsage;

        long revocationTime = -1;
        if(!json.isNull( "automaticRevocationTime" )) {
            try {
                final TimeZone timeZone = TimeZone.getTimeZone( "UTC" );
                // Expects a UTC timestamp with a literal trailing Z and stores epoch milliseconds.
                // Text that fails to parse leaves revocationTime at -1.
                final DateFormat simpleDateFormatTz = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
                simpleDateFormatTz.setTimeZone( timeZone );
                final Date parsedDate = simpleDateFormatTz.parse( json.optString( "automaticRevocationTime" ) );
                revocationTime = parsedDate.getTime();
            } catch ( final ParseException ignore ) {
            }
        }
        automaticRevocationTime = revocationTime;
    }
}
