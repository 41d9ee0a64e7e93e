/*
 * Wraps the backend's identity REST endpoints. Each instance method builds an endpoint from
 * baseUrl, sends the request through the static helpers openConnection or postJson, and reads the
 * status with getResponseCode and the body with readResponse. It then maps the JSON to
 * IdentityData or a boolean. The mutable accessToken is read on every call, so a value set between
 * calls applies to the next request. Status codes map to SDK exceptions the same way in each
 * method: 401 or 403 means login required, 412 means the SDK version is rejected, and other
 * non-200 codes become a server communication error carrying the code.
 */
package alletor.nedapaccess.com.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import alletor.nedapaccess.com.exception.ConnectionTimedOutException;
import alletor.nedapaccess.com.exception.InvalidArgumentException;
import alletor.nedapaccess.com.exception.InvalidSDKVersionException;
import alletor.nedapaccess.com.exception.LoginRequiredException;
import alletor.nedapaccess.com.exception.ServerCommunicationErrorException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {

	public final String baseUrl;
	public final Context context;
	public final String clientToken;

	/**
	 * Read on each request; while it is null, openConnection adds no Authorization header, so the
	 * calls go out without a login.
	 */
	public String accessToken;

	public ApiClient( String baseUrl, Context context, String clientToken ) {
		this.baseUrl = baseUrl;
		this.context = context;
		this.clientToken = clientToken;
	}

	/**
	 * POSTs the device info and expects an object whose identities array is mapped element by
	 * element. A missing array or a malformed element becomes a ServerCommunicationErrorException,
	 * and an empty array gives an empty list.
	 */
	public final List<IdentityData> listIdentities( final DeviceInfoRequest request ) throws ConnectionTimedOutException, ServerCommunicationErrorException, LoginRequiredException, InvalidSDKVersionException {
		HttpURLConnection urlConnection = null;
		try {
			final String endpoint = MessageFormat.format( "{0}/api/internal/v2/identity/list", baseUrl );
			String.format( "---> HTTP POST %s", endpoint );
			// postJson, getResponseCode and readResponse already turn I/O errors into SDK
			// exceptions, which is why this method needs no IOException catch of its own.
			urlConnection = postJson( endpoint, request.toJson(), accessToken, null );

			final int responseCode = getResponseCode( urlConnection );
			String.format( "<--- HTTP %d %s", responseCode, endpoint );

			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				if ( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN ) {
					throw new LoginRequiredException();
				}
				if ( responseCode == HttpURLConnection.HTTP_PRECON_FAILED ) {
					throw new InvalidSDKVersionException();
				}
				String.format( "Download logo failed, response=%d", responseCode );
				throw new ServerCommunicationErrorException( responseCode );
			}

			final String result = readResponse( urlConnection );
			final List<IdentityData> identities = new ArrayList<>();
			try {
				final JSONObject json = new JSONObject( result );
				final JSONArray array = json.getJSONArray( "identities" );
				for ( int i = 0; i < array.length(); i++ ) {
					identities.add( new IdentityData( array.getJSONObject( i ) ) );
				}
			} catch ( final JSONException e ) {
				String.format( "Get identities, JSON is not as expected." );
				throw new ServerCommunicationErrorException();
			}
			return identities;
		} finally {
			if ( urlConnection != null ) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Unlike the other calls, a 400 response returns null instead of throwing, so callers must
	 * check for null. On 200 the object under the identity key is parsed.
	 */
	public final IdentityData createIdentity( final DeviceInfoRequest request ) throws ConnectionTimedOutException, ServerCommunicationErrorException, LoginRequiredException, InvalidSDKVersionException {
		HttpURLConnection urlConnection = null;
		try {
			final String endpoint = MessageFormat.format( "{0}/api/internal/v2/identity/create", baseUrl );
			String.format( "---> HTTP POST %s", endpoint );
			urlConnection = postJson( endpoint, request.toJson(), accessToken, null );

			final int responseCode = getResponseCode( urlConnection );
			String.format( "<--- HTTP %d %s", responseCode, endpoint );

			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				if ( responseCode == HttpURLConnection.HTTP_BAD_REQUEST ) {
					return null;
				} else if ( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN ) {
					throw new LoginRequiredException();
				}
				if ( responseCode == HttpURLConnection.HTTP_PRECON_FAILED ) {
					throw new InvalidSDKVersionException();
				}
				String.format( "Create MaceIdentity failed, response=%d", responseCode );
				throw new ServerCommunicationErrorException( responseCode );
			}

			final String result = readResponse( urlConnection );
			try {
				final JSONObject jsonIdentity = new JSONObject( result ).getJSONObject( "identity" );
				return new IdentityData( jsonIdentity );
			} catch ( final JSONException e ) {
				String.format( "Create MaceIdentity, JSON is not as expected." );
				throw new ServerCommunicationErrorException();
			}
		} finally {
			if ( urlConnection != null ) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Sends no body and sets no request method, so HttpURLConnection's default GET is used. The
	 * answer is the boolean result field of the response body.
	 */
	public final boolean hasPendingIdentities() throws ConnectionTimedOutException, ServerCommunicationErrorException, LoginRequiredException, InvalidSDKVersionException {
		HttpURLConnection urlConnection = null;
		try {
			final String endpoint = MessageFormat.format( "{0}/api/internal/v2/pendingidentity/list", baseUrl );
			String.format( "---> HTTP HEAD %s", endpoint );
			urlConnection = openConnection( endpoint, accessToken, null );
			// connect can throw IOException directly here, unlike the helper-based calls. The
			// catches below map it, with SocketTimeoutException caught first because it is a
			// subclass of IOException.
			urlConnection.connect();

			final int responseCode = getResponseCode( urlConnection );
			String.format( "<--- HTTP %d %s", responseCode, endpoint );

			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				if ( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN ) {
					throw new LoginRequiredException();
				}
				if ( responseCode == HttpURLConnection.HTTP_PRECON_FAILED ) {
					throw new InvalidSDKVersionException();
				}
				String.format( "Check pending Identities failed, response=%d", responseCode );
				throw new ServerCommunicationErrorException( responseCode );
			}

			final String result = readResponse( urlConnection );
			try {
				final JSONObject json = new JSONObject( result );
				return json.getBoolean( "result" );
			} catch ( final JSONException e ) {
				String.format( "List Pending Identity, JSON is not as expected." );
				throw new ServerCommunicationErrorException();
			}
		} catch ( final SocketTimeoutException e ) {
			throw new ConnectionTimedOutException();
		} catch ( final IOException e ) {
			String.format( "Check pending Identities failed" );
			throw new ServerCommunicationErrorException();
		} finally {
			if ( urlConnection != null ) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Submits the device info including verificationCode. A 400 is read as a rejected code and
	 * reported as an InvalidArgumentException naming that field, so the caller can ask for the
	 * code again.
	 */
	public final IdentityData validateIdentity( final DeviceInfoRequest request ) throws LoginRequiredException, ConnectionTimedOutException, ServerCommunicationErrorException, InvalidSDKVersionException,
			InvalidArgumentException {
		HttpURLConnection urlConnection = null;
		try {
			final String endpoint = MessageFormat.format( "{0}/api/internal/v2/pendingidentity/validate", baseUrl );
			String.format( "---> HTTP POST %s", endpoint );
			urlConnection = postJson( endpoint, request.toJson(), accessToken, null );

			final int responseCode = getResponseCode( urlConnection );
			String.format( "<--- HTTP %d %s", responseCode, endpoint );

			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				if ( responseCode == HttpURLConnection.HTTP_BAD_REQUEST ) {
					// Verification code not accepted.
					throw new InvalidArgumentException( "DeviceInfo.verificationCode" );
				} else if ( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN ) {
					throw new LoginRequiredException();
				}
				if ( responseCode == HttpURLConnection.HTTP_PRECON_FAILED ) {
					throw new InvalidSDKVersionException();
				}
				String.format( "Validate MaceIdentity failed, response=%d", responseCode );
				throw new ServerCommunicationErrorException( responseCode );
			}

			final String result = readResponse( urlConnection );
			try {
				final JSONObject jsonIdentity = new JSONObject( result ).getJSONObject( "identity" );
				return new IdentityData( jsonIdentity );
			} catch ( final JSONException e ) {
				String.format( "Validate MaceIdentity, JSON is not as expected." );
				throw new ServerCommunicationErrorException();
			}
		} finally {
			if ( urlConnection != null ) {
				urlConnection.disconnect();
			}
		}
	}


	/**
	 * Opens the connection, sets JSON headers and writes the body, but does not read the reply.
	 * The caller must then call getResponseCode and readResponse on the returned connection, and
	 * must disconnect it.
	 */
	public static HttpURLConnection postJson( final String url, final JSONObject data, final String accessToken, final String clientToken ) throws ServerCommunicationErrorException, ConnectionTimedOutException {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = openConnection( url, accessToken, clientToken );
			urlConnection.setRequestProperty( "Content-Type", "application/json" );
			urlConnection.setRequestProperty( "Accept", "application/json" );
			urlConnection.setRequestMethod( "POST" );

			urlConnection.setDoOutput( true );
			final String json = data.toString();
			// Fixed-length mode needs the byte count, not the char count. A character outside
			// ASCII counts once in length() but takes two or more UTF-8 bytes, and a mismatched
			// length would make the write fail.
			urlConnection.setFixedLengthStreamingMode( json.getBytes( "UTF-8" ).length );

			final OutputStreamWriter writer = new OutputStreamWriter( urlConnection.getOutputStream(), "UTF-8" );
			writer.write( json );
			// OutputStreamWriter buffers characters, so without flush the stream could receive
			// fewer bytes than the declared fixed length.
			writer.flush();
		} catch ( final UnsupportedEncodingException | ProtocolException e ) {
			urlConnection = null;
		} catch ( final SocketTimeoutException | ConnectException e ) {
			throw new ConnectionTimedOutException();
		} catch ( final IOException e ) {
			String.format("Writing on connection failed, url=%s", url);
			throw new ServerCommunicationErrorException();
		}
		return urlConnection;
	}

	/**
	 * Creates the connection object without connecting; no network I/O happens until connect,
	 * getOutputStream or getResponseCode is called, so headers can still be added afterwards.
	 */
	public static HttpURLConnection openConnection( final String url, final String accessToken, final String clientToken ) throws ServerCommunicationErrorException, ConnectionTimedOutException {
		try {
			final URL endpoint = new URL( url );

			final HttpURLConnection urlConnection = (HttpURLConnection) endpoint.openConnection();
			// 10000 ms gives 10 seconds to establish the connection, and 10 seconds for each read.
			urlConnection.setConnectTimeout( 10000 );
			urlConnection.setReadTimeout( 10000 );
			// Sent on every request; the Bearer and Api-Key headers below are added only when
			// their token is non-null.
			urlConnection.setRequestProperty( "Accept-Version", "1.0" );
			if ( accessToken != null ) {
				urlConnection.setRequestProperty( "Authorization", "Bearer " + accessToken );
			}

			if ( clientToken != null ) {
				urlConnection.setRequestProperty( "Api-Key", clientToken );
			}

			urlConnection.setDoInput( true );
			return urlConnection;
		} catch ( final MalformedURLException e ) {
			throw new ServerCommunicationErrorException();
		} catch ( final SocketTimeoutException | ConnectException e ) {
			throw new ConnectionTimedOutException();
		} catch ( final IOException e ) {
			String.format("Open connection failed, url=%s", url);
			throw new ServerCommunicationErrorException();
		}
	}

	/**
	 * Sends the request if it has not been sent yet, so timeouts during connect or write can
	 * surface here. They become ConnectionTimedOutException, and other I/O errors become
	 * ServerCommunicationErrorException.
	 */
	public static int getResponseCode( final HttpURLConnection urlConnection ) throws ConnectionTimedOutException, ServerCommunicationErrorException {
		try {
			return urlConnection.getResponseCode();
		} catch ( final SocketTimeoutException e ) {
			throw new ConnectionTimedOutException();
		} catch ( final IOException e ) {
			String.format("Get response failed, url=%s", urlConnection.getURL().toExternalForm());
			throw new ServerCommunicationErrorException();
		}
	}

	/**
	 * Reads the body line by line with the platform default charset and concatenates the lines
	 * without separators. A body split over two lines as "{" and "}" becomes "{}", which suits
	 * JSON. Callers only read after a 200, since getInputStream fails on error statuses.
	 */
	public static String readResponse( final HttpURLConnection connection ) throws ConnectionTimedOutException, ServerCommunicationErrorException {
		BufferedReader in = null;
		final StringBuffer sb = new StringBuffer();
		try {
			in = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
			String line;
			while ( (line = in.readLine()) != null ) {
				sb.append( line );
			}
		} catch ( final SocketTimeoutException e ) {
			throw new ConnectionTimedOutException();
		} catch ( final IOException e ) {
			String.format("Reading response failed, url=%s", connection.getURL().toExternalForm());
			throw new ServerCommunicationErrorException();
		} finally {
			// Closing errors are ignored because the content has already been collected into sb.
			if ( in != null ) {
				try {
					in.close();
				} catch ( final IOException ignore ) {
				}
			}
		}

		return sb.toString();
	}
}
