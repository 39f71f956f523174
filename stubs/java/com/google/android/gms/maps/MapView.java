// Stand-in for Google Play services' com.google.android.gms.maps.MapView: a plain View that owns
// one GoogleMap and draws its markers as dots around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(232, 228, 218));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(232, 228, 218));
    }

    /**
     * Returns the map at once and never null; Play services' getMap could return null before the
     * map was ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * These lifecycle calls do nothing here; Play services' MapView needs them forwarded to run
     * its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    // Equirectangular: 256 px span 360 degrees at zoom 0, doubling per zoom level.
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        double pxPerDegree = 256.0 * Math.pow(2, camera.zoom) / 360.0;
        paint.setColor(Color.RED);
        for (Marker marker : map.getMarkers()) {
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            float x = (float) (getWidth() / 2.0 + (p.longitude - camera.target.longitude) * pxPerDegree);
            float y = (float) (getHeight() / 2.0 - (p.latitude - camera.target.latitude) * pxPerDegree);
            canvas.drawCircle(x, y, 8f, paint);
        }
    }
}
