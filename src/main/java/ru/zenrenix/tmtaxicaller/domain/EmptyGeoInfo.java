/*
 * Geo info that carries only a point, used when an address has coordinates but no other data. It
 * reports the source type "unrecognized" and prints as the addressNotFoundString resource.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

public class EmptyGeoInfo extends ApiWrapper.GeoInfo implements SuggestItem {

	public EmptyGeoInfo(final Context context, final GeoUtils.CommonGeoPoint geoPoint) {
		super(context, null, null, null, null,
				null, geoPoint, false, GeoUtils.GeocoderType.Unknown);		
	}
	
	@Override
	public String sourceType() {
		return "unrecognized";
	}

	@Override
	public String toString() {
		return mContext.getString(R.string.addressNotFoundString);
	}
}
