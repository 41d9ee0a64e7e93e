/*
 * Carries one identity as the backend sends it. The JSON constructor fills the required strings
 * and the optional ranges, style and security blocks, and toIdentity converts the result into the
 * SDK's Identity. ApiClient builds these from list, create and validate responses.
 */
package alletor.nedapaccess.com.api;

import alletor.nedapaccess.com.identity.Identity;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityData {
	public String name;
	public String uuid;
	public String key;
	public String humanReadable;
	public RangesData ranges;
	public StyleData style;
	public SecurityData security;


	/**
	 * With no key, only uuid and name are set, and both offline limits are -1. The name falls back
	 * to "MACE ID: " + uuid, so uuid "abc" gives "MACE ID: abc". With a key and no ranges, the
	 * three distances stay null.
	 */
	public final Identity toIdentity() {
		final Identity identity = new Identity();

		if ( key == null || key.isEmpty() ) {
			if ( name == null || name.isEmpty() ) {
				identity.uuid = uuid;
				identity.name = "MACE ID: " + uuid;
				identity.maxOfflineUsage = -1;
				identity.automaticRevocationTime = -1L;
			} else {
				identity.uuid = uuid;
				identity.name = name;
				identity.maxOfflineUsage = -1;
				identity.automaticRevocationTime = -1L;
			}
		} else {
			identity.uuid = uuid;
			identity.key = key;
			if ( ranges != null ) {
				// RangesData fills these values with optDouble, so a distance missing in the JSON
				// arrives here as NaN, not null.
				identity.immediate = ranges.immediate.doubleValue();
				identity.near = ranges.near.doubleValue();
				identity.far = ranges.far.doubleValue();
			}
			identity.humanReadable = humanReadable;

			if ( style != null ) {
				// The display name prefers the style name, while companyName copies style.name
				// even when it is null.
				if ( style.name != null ) {
					identity.name = style.name;
				} else {
					identity.name = name;
				}

				identity.companyName = style.name;
				identity.companyColor = style.color;
				identity.logoUrl = style.logoUrl;
			} else {
				identity.name = name;
			}

			// A SecurityData parsed from JSON sets both numbers, using -1 when absent, so this
			// branch mainly covers a missing security block.
			if ( security == null || security.maxOfflineUsage == null ) {
				identity.maxOfflineUsage = -1;
				identity.automaticRevocationTime = -1L;
			} else {
				identity.maxOfflineUsage = security.maxOfflineUsage.intValue();
				identity.automaticRevocationTime = security.automaticRevocationTime.longValue();
			}
		}

		return identity;
	}


	public IdentityData() {
	}

	/**
	 * The four string fields are required: getString throws JSONException when one is missing,
	 * which ApiClient turns into a ServerCommunicationErrorException. The nested blocks use
	 * optJSONObject, so a missing or non-object value just leaves that field null.
	 */
	public IdentityData( final JSONObject json ) throws JSONException {
        name = json.getString( "name" );
        uuid = json.getString( "uuid" );
        key = json.getString( "key" );
        humanReadable = json.getString( "humanReadable" );

        JSONObject jsonRanges = json.optJSONObject( "ranges" );
        if ( jsonRanges != null ) {
            ranges = new RangesData( jsonRanges );
        }

        JSONObject jsonStyle = json.optJSONObject( "style" );
        if ( jsonStyle != null ) {
            style = new StyleData( jsonStyle );
        }

		JSONObject jsonSecurity = json.optJSONObject( "security" );
		if ( jsonSecurity != null ) {
			security = new SecurityData( jsonSecurity );
		}
	}



}
