/*
 * Maps each backend environment to its base URL, but getEndpointUrl returns the JVM system
 * property mace.endpoint whenever it is set, so that one property overrides all three constants.
 */
package alletor.nedapaccess.com;

public enum MaceEnvironment {
    DEVELOPMENT( "https://macedevelopment.nedapaccess.com" ),
    STAGING( "https://macestaging.nedapaccess.com" ),
    PRODUCTION( "https://mace.nedapaccess.com" );

    private final String endpointUrl;

    MaceEnvironment( final String endpointUrl ) {
        this.endpointUrl = endpointUrl;
    }

    public final String getEndpointUrl() {
        return System.getProperty( "mace.endpoint", endpointUrl );
    }
}
