package it.jalritix.navigli;

import android.os.Bundle;

import it.jalritix.navigli.entities.ContentEntity;
import it.jalritix.navigli.entities.PoiEntity;
import it.jalritix.navigli.views.MapHelper;
import it.jalritix.navigli.views.ViewUtils;

import org.osmdroid.views.MapView;

/**
 * The activity to represent the POI and paths in a full screen map
 * <p>
 * The activity reads the extras:
 * 1. {@link #EXTRA_TITLE} (optional) the title displayed in the header
 * 2. {@link #EXTRA_CONTENT_ENTITY} the json string of the ContentEntity shown in the page,
 * 		or of a single PoiEntity when {@link #EXTRA_SINGLE_POI} is set
 * 3. {@link #EXTRA_LINK_TO_POI} (optional, default true) whether the markers link to the POI
 * 4. {@link #EXTRA_SINGLE_POI} (optional, default false) whether a single POI is shown
 */
public class FullMapActivity extends BackListeningActivity {

	public static final String EXTRA_TITLE = "FullMapActivity.extra_title";
	public static final String EXTRA_CONTENT_ENTITY = "FullMapActivity.extra_poi_json";
	public static final String EXTRA_LINK_TO_POI = "FullMapActivity.extra_link_to_poi";
	public static final String EXTRA_SINGLE_POI = "FullMapActivity.extra_single_poi";

	private MapHelper map;
	private ViewUtils.TitleHeader header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_map_activity);

		header = ViewUtils.getTitleHeader(FullMapActivity.this);
		// The title stays empty when EXTRA_TITLE is absent.
		String title = "";
		if(getIntent().hasExtra(EXTRA_TITLE)) {
			title = getIntent().getStringExtra(EXTRA_TITLE);
		}
		header.setTitle(title);
		header.leftIcon.setOnClickListener(ViewUtils.TitleHeader.getDefaultLeftIconListener(FullMapActivity.this));

		boolean showPoiLink = getIntent().getBooleanExtra(EXTRA_LINK_TO_POI, true);
		MapView mapView = (MapView) findViewById(R.id.full_map_activity_map);
		map = new MapHelper(mapView, this, showPoiLink);

		// The same extra holds either a PoiEntity or a ContentEntity JSON string. EXTRA_SINGLE_POI
		// decides which parser reads it.
		String json = getIntent().getStringExtra(EXTRA_CONTENT_ENTITY);
		boolean showSinglePoi = getIntent().getBooleanExtra(EXTRA_SINGLE_POI, false);
		if(showSinglePoi) {
			PoiEntity poi = new PoiEntity(json);
			map.addMarker(poi);
		} else {
			ContentEntity content = new ContentEntity(json);
			map.addMarkers(content.getPoiList());
		}
		map.invalidate();

		// Centering waits until the map reports it is fully loaded. Markers are added first so
		// centerBetweenMarkers sees all of them.
		map.executeWhenFullyLoaded(new ViewUtils.Action() {

			public void execute() {
				map.centerBetweenMarkers();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		map.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		map.resume();
	}

	@Override
	protected void onDestroy() {
		// The map is disposed before super.onDestroy, just as pause and resume are forwarded to
		// it.
		map.dispose();
		super.onDestroy();
	}
}
