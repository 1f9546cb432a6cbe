package it.jalritix.navigli.json;

import org.osmdroid.util.GeoPoint;

/**
 * A POI as read from a server reply or from the favourites. Ordering is by title, ignoring case,
 * as for PoiEntity.
 */
public class Poi implements Comparable<Poi> {

	private long id;
	private String title;
	private String imagePath;
	/**
	 * Null when the POI has no coordinates.
	 */
	private GeoPoint geoPoint;

	public Poi() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	@Override
	public int compareTo(Poi another) {
		return this.title.toLowerCase().compareTo(another.title.toLowerCase());
	}
}
