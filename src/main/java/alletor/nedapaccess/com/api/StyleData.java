/*
 * Branding for an identity: name, color and logo_url are each set only when present and not JSON
 * null. Otherwise the field stays null, and toIdentity then falls back to the plain name.
 */
package alletor.nedapaccess.com.api;

import org.json.JSONObject;

public final class StyleData {
    public String name;
    public String color;
    public String logoUrl;


    public StyleData() {
    }

    public StyleData( final JSONObject json ) {
        if ( !json.isNull( "name" ) ) {
            name = json.optString( "name" );
        }

        if ( !json.isNull( "color" ) ) {
            color = json.optString( "color" );
        }

        if ( !json.isNull( "logo_url" ) ) {
            logoUrl = json.optString( "logo_url" );
        }
    }
}
