// Stand-in for the map renderer's circle layer (com.evtetro.sdk.maps, not in this source tree):
// it only keeps the ids it was made with; nothing is drawn.
package com.evtetro.sdk.maps.style.layers;

public class CircleLayer {
  private final String id;
  private final String sourceId;

  public CircleLayer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public String getId() {
    return id;
  }

  public String getSourceId() {
    return sourceId;
  }
}
