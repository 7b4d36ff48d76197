/*
 * Hosts an overlapping-panels layout that receives one fixed child gesture region at creation. It
 * also holds a routine that sets up an osmdroid MapView with multitouch, hidden zoom buttons and
 * tiles fetched from a base URL kept in string resources.
 */
package com.renlelix.taxximodriverv2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.discord.panels.OverlappingPanelsLayout;
import com.discord.panels.PanelsChildGestureRegionObserver;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

public class Test extends AppCompatActivity implements PanelsChildGestureRegionObserver.GestureRegionsListener {

    OverlappingPanelsLayout overlappingPanels;

    View horizontalScrollItemsContainer;

    private MapView map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        overlappingPanels = findViewById(R.id.overlapping_panels);

        horizontalScrollItemsContainer = findViewById(R.id.x);

        List<Rect> list = new ArrayList<>();
        // One rectangle from the origin, 930 wide and 2274 high, forms the whole child gesture
        // region list.
        list.add(new Rect(0,0,930,2274));
        overlappingPanels.setChildGestureRegions(list);

    }

    private void setupMap() {
        map.setMultiTouchControls(true);
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        Bitmap bitmapVehicle = BitmapFactory.decodeResource(getResources(), R.drawable.vehicle_marker);

        // The tile source named hot serves zoom levels 0 to 18 as 256-pixel PNG tiles from a
        // single base URL.
        map.setTileSource(new OnlineTileSourceBase("hot", 0, 18, 256, ".png",
            new String[]{getString(R.string.url_map)}) {
            @Override
            public String getTileURLString(long pMapTileIndex) {
                // Joins base URL, zoom, x and y with slashes plus the file ending; for zoom 5, x
                // 10 and y 12, the base URL is followed by 5/10/12.png.
                return getBaseUrl()
                    + MapTileIndex.getZoom(pMapTileIndex)
                    + "/" + MapTileIndex.getX(pMapTileIndex)
                    + "/" + MapTileIndex.getY(pMapTileIndex)
                    + mImageFilenameEnding;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onGestureRegionsUpdate(@NonNull List<Rect> list) {

    }
}
