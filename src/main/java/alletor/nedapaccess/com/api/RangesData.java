/*
 * Holds three reader distances read with optDouble, so a missing or non-numeric key yields NaN
 * rather than an exception.
 */
package alletor.nedapaccess.com.api;

import org.json.JSONObject;

public final class RangesData {
	public Number immediate;
	public Number near;
	public Number far;


	public RangesData() {
	}

    public RangesData( JSONObject jsonObject ) {
        immediate = jsonObject.optDouble( "immediate" );
        near = jsonObject.optDouble( "near" );
        far = jsonObject.optDouble( "far" );
    }
}
