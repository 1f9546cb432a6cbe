/*
 * Shows a path as a web page with a map above it. onCreate builds a ContentListEntity from the
 * population data of WebViewActivity, adds its POIs as markers, and centres the map between them
 * once the map has fully loaded. Tapping the view over the map opens a full-page map with the same
 * data. The map helper is resumed, paused and disposed along with the activity.
 */
package it.jalritix.navigli;

import android.os.Bundle;
import android.view.View;

import it.jalritix.navigli.entities.ContentListEntity;
import it.jalritix.navigli.utils.ShowActivityAction;
import it.jalritix.navigli.views.MapHelper;
import it.jalritix.navigli.views.ViewUtils;

import org.osmdroid.views.MapView;

public class PathActivity extends WebViewActivity {
    
    /**
     * 
     *              ATTRIBUTES
     *              
     *  =================================
     */
    
    // Views
    private MapHelper map;

    
    
    /**
     * 
     *              LIFECYCLE METHODS
     *              
     *  =================================
     */

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first; the map view and populationData used below are read after
        // it.
        super.onCreate(savedInstanceState);
        
        MapView mapView = (MapView)findViewById(R.id.path_activity_map);
        this.map = new MapHelper(mapView, this);
        
        /**
         * Action Bar Handling
         */
        ViewUtils.TitleHeader header = ViewUtils.getTitleHeader(this);
        header.clearTitle();
        header.leftIcon.setOnClickListener(ViewUtils.TitleHeader.getDefaultLeftIconListener(this));

        /**
         * Map Handling
         */
        ContentListEntity contentList = new ContentListEntity(this.populationData);
        // Markers come from the same population data the web page receives.
        map.addMarkers(contentList.getPoiList());
        map.invalidate();
        // Centring is deferred through executeWhenFullyLoaded instead of running immediately after
        // the markers are added.
        map.executeWhenFullyLoaded(new ViewUtils.Action() {
            
            @Override
            public void execute() {
                map.centerBetweenMarkers();
            }
        });
        // Clicks on this view open the full-page map with an empty first argument and the same
        // populationData.
        View mapTouchInterceptor = findViewById(R.id.path_activity_map_touch_interceptor);
        mapTouchInterceptor.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                new ShowActivityAction(PathActivity.this).beginShowFullPageMap("", populationData);
            }
        });
    }
    
    
    @Override
    protected int getLayoutResId() {
        return R.layout.path_activity;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        this.map.resume();
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        this.map.pause();
    }
    
    @Override
    protected void onDestroy() {
        // The map is disposed before the base class's teardown runs.
        this.map.dispose();
        super.onDestroy();
    }
    
}
