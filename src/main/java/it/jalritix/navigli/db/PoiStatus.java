package it.jalritix.navigli.db;

/**
 * Status row of a POI (or path) in the local database: when it was last updated and whether its
 * cached content is outdated.
 */
public class PoiStatus {

	private long poiId;
	private long lastUpdated;
	private boolean outdated;

	public PoiStatus() {
	}

	public long getPoiId() {
		return poiId;
	}

	public void setPoiId(long poiId) {
		this.poiId = poiId;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean isOutdated() {
		return outdated;
	}

	public void setOutdated(boolean outdated) {
		this.outdated = outdated;
	}
}
