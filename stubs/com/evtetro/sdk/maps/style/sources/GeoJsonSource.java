// Stand-in for the map renderer's GeoJSON source (com.evtetro.sdk.maps, not in this source tree):
// it only keeps the id and options it was made with; no data is loaded.
package com.evtetro.sdk.maps.style.sources;

public class GeoJsonSource {
  private final String id;
  private final GeoJsonOptions options;

  public GeoJsonSource(String id, GeoJsonOptions options) {
    this.id = id;
    this.options = options;
  }

  public String getId() {
    return id;
  }

  public GeoJsonOptions getOptions() {
    return options;
  }
}
