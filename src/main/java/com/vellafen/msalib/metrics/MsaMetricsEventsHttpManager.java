/*
 * Turns a batch of locally stored metrics events into a "metrics" JSON fragment and hands it to
 * the shared HTTP client's pending post. The other data-manager operations do nothing, return null
 * or RESULT_ERROR, or throw. For each event it writes the URL-encoded name, the parameters
 * rewritten into a single-quoted map, and the seconds elapsed since the event's timestamp. Prize
 * events take their own branch, which depends on the signed-in profile.
 */
package com.vellafen.msalib.metrics;

import com.vellafen.msalib.MsaDataManager;
import com.vellafen.msalib.MsaLib;
import com.vellafen.msalib.http.MsaHttpClient;
import com.vellafen.msalib.profile.MsaMyProfile;
import com.vellafen.msalib.profile.MsaProfileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Adds metrics events to the HTTP post of MsaHttpClient
 */
public class MsaMetricsEventsHttpManager implements MsaDataManager< MsaMetricsEvent > {

	/************************************************************************************/
	/*						Public methods											    */
	/************************************************************************************/


	@Override
	public void initApiCalls() {
	}

	@Override
	public List< MsaMetricsEvent > loadAll( Object context ) {
		return null;
	}

	@Override
	public List< MsaMetricsEvent > load( Object context, long id, boolean dirtyOnly ) {
		return null;
	}

	@Override
	public int save( List< MsaMetricsEvent > list ) {
		// Events reach the server only through addToSavingQueue, so both save overloads report
		// RESULT_ERROR.
		return RESULT_ERROR;
	}

	@Override
	public int save( Object context, long id ) {
		return RESULT_ERROR;
	}

	@Override
	public void addToSavingQueue( List< MsaMetricsEvent > list ) {
		if( list == null || list.size() == 0 ) {
			return;
		}
		StringBuffer sbContent = new StringBuffer();
		String udid = MsaLib.getDeviceUdid();
		long currentTimestamp = System.currentTimeMillis();
		// The header carries the device UDID and the profile identifier as pid, shared by every
		// event in the batch.
		sbContent.append( "\"metrics\":{\"udid\":\"" + udid + "\",\"pid\":\"" + MsaProfileManager.getInstance().getMyProfile().getIdentifier() + "\",\"data\":[" );
		int count = 0;
		try {
			for( MsaMetricsEvent event : list ) {
				// log__prize events are sent only while the profile identifier is nonzero, with
				// the profile email in place of userGroup; otherwise they are skipped and not
				// counted.
				if( event.getName().contentEquals( "log__prize" ) ) {
					if( MsaProfileManager.getInstance().getMyProfile().getIdentifier() != 0 ) {
						sbContent.append( "{\"evid\":\"" );
						sbContent.append( URLEncoder.encode( event.getName(), "UTF-8" ) );
						// For example, "name:x,price:1.99" becomes "name':'x','price':'1.99",
						// which the surrounding {' and '} turn into {'name':'x','price':'1.99'}.
						String params = event.getParams().replaceAll(":", "':'").replaceAll(",", "','");
						sbContent.append("\",\"params\":\"{'" + params + "','email':'" + MsaProfileManager.getInstance().getMyProfile().getEmail() + "'}\"" );
						// Integer division truncates, so an event stored 2500 ms before the batch
						// gets delta__time 2.
						sbContent.append(",\"delta__time\":\"" + ((currentTimestamp - event.getTimestamp()) / 1000 ) + "\"");
						sbContent.append( "}," );
						count++;
					}
					continue;
				}
				sbContent.append( "{\"evid\":\"" );
				sbContent.append( URLEncoder.encode( event.getName(), "UTF-8" ) );
				if( event.getType() == MsaMetricsEvent.EVENT_TYPE_PARAMS ) {
					String params = event.getParams().replaceAll(":", "':'").replaceAll(",", "','");
					sbContent.append("\",\"params\":\"{'" + params + "'");
					if( MsaProfileManager.getInstance().getMyProfile().getGroup() == MsaMyProfile.UserGroupB ) {
						sbContent.append( ",'userGroup':'B'");
					}else {
						sbContent.append( ",'userGroup':'A'");
					}
					sbContent.append("}\"");
					sbContent.append(",\"delta__time\":\"" + ((currentTimestamp - event.getTimestamp()) / 1000 ) + "\"");
					sbContent.append( "}," );
				}else {
					sbContent.append( "\",\"value\":\"" + event.getIncrement() + "\"" );
					// Params are not rewritten here; the SQL manager stores non-param rows with
					// "version':'<build>", so wrapping yields {'version':'<build>'}.
					sbContent.append( ",\"params\":\"{'" + event.getParams() + "'" );
					if( MsaProfileManager.getInstance().getMyProfile().getGroup() == MsaMyProfile.UserGroupB ) {
						sbContent.append( ",'userGroup':'B'");
					}else {
						sbContent.append( ",'userGroup':'A'");
					}
					sbContent.append("}\"");
					sbContent.append(",\"delta__time\":\"" + ((currentTimestamp - event.getTimestamp()) / 1000 ) + "\"");
					sbContent.append( "}," );
				}
				count++;
			}
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		// Overwrites the trailing comma after the last event with ']' and closes the metrics
		// object with "}," so further post parameters can follow.
		sbContent.setCharAt( sbContent.length() - 1, ']' );
		sbContent.append( "}," );
		// Only post when at least a single event was added
		if( count > 0 ) {
			MsaHttpClient.getInstance().addParamsToHttpPost( sbContent.toString() );
		}
	}

	@Override
	public List< MsaMetricsEvent > loadFromAggregateResponse( String response, Object context ) {
		return null;
	}

	@Override
	public void clearDirtyFlag( Object context ) {
	}

	@Override
	public List< MsaMetricsEvent > getRecentlyUpdatedItems() {
		return null;
	}

	@Override
	/**
	 * If executed, it will throw UnsupportedOperationException
	 */
	public void deleteData() {
		throw new UnsupportedOperationException();
	}
}
