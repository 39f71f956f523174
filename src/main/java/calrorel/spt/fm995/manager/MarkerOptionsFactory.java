/*
 * Builds non-draggable Google Maps MarkerOptions whose icons are app drawables, one factory method
 * per kind of marker. The user-location, location-chooser, news and search markers all start at
 * the default coordinates from Config, so callers move them to a real position afterwards. The
 * traffic camera marker gets no position, and its icon depends on the camera type.
 */
package calrorel.spt.fm995.manager;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fm995.g95route.R;

import calrorel.spt.fm995.internal.Config;
import calrorel.spt.fm995.model.TrafficCamera;

public class MarkerOptionsFactory {

    public static MarkerOptions markerTrafficCamera(Context context, TrafficCamera.TrafficCameraType type) {

        BitmapDescriptor image;

        // GIF-type cameras get the non-stream pin. Every other type, including null, falls to the
        // standard camera pin.
        if (type == TrafficCamera.TrafficCameraType.kTrafficCameraTypeGif) {
            image = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_cctv_nonstream);
        } else {
            image = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_cctv);
        }

        // No position is set on this marker, so the caller must supply one before it is placed on
        // the map.
        return new MarkerOptions().icon(image).draggable(false);
    }

    public static MarkerOptions markerUserLocation(Context context) {

        BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_favorite);

        // The marker starts at Config's default latitude and longitude, so it shows at the default
        // map centre until the caller sets the real position.
        return new MarkerOptions()
                .icon(image)
                .draggable(false)
                .position(new LatLng(Config.DefaultLatitude(), Config.DefaultLongitude()));
    }

    public static MarkerOptions markerUserLocationChooser(Context context) {

        BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.icon_my_location);

        return new MarkerOptions()
                .icon(image)
                .draggable(false)
                .position(new LatLng(Config.DefaultLatitude(), Config.DefaultLongitude()));
    }

    public static MarkerOptions markerNews(Context context) {

        BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_news);

        return new MarkerOptions()
                .icon(image)
                .draggable(false)
                .position(new LatLng(Config.DefaultLatitude(), Config.DefaultLongitude()));
    }

    public static MarkerOptions markerSearch(Context context) {

        BitmapDescriptor image = BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_search);

        return new MarkerOptions()
                .icon(image)
                .draggable(false)
                .position(new LatLng(Config.DefaultLatitude(), Config.DefaultLongitude()));
    }
}
