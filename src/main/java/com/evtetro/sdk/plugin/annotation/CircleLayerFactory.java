package com.evtetro.sdk.plugin.annotation;

import com.evtetro.sdk.maps.style.layers.CircleLayer;
import com.evtetro.sdk.maps.style.sources.GeoJsonOptions;
import com.evtetro.sdk.maps.style.sources.GeoJsonSource;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Each factory takes its own number from a counter shared by all instances, so the layer and
 * source ids of two factories never collide within the process. The numbers start at 1, giving ids
 * such as "evtetro-android-circle-layer-1" and "evtetro-android-circle-source-1".
 */
class CircleLayerFactory implements LayerElementProvider<CircleLayer> {
  private static final AtomicLong idCounter = new AtomicLong(0);
  private final String layerId;
  private final String sourceId;

  CircleLayerFactory() {
    long id = idCounter.incrementAndGet();
    layerId = String.format("evtetro-android-circle-layer-%s", id);
    sourceId = String.format("evtetro-android-circle-source-%s", id);
  }

  @Override
  public GeoJsonSource createSource(GeoJsonOptions options) {
    return new GeoJsonSource(sourceId, options);
  }

  @Override
  public String getSourceId() {
    return sourceId;
  }

  @Override
  public String getLayerId() {
    return layerId;
  }

  /**
   * The layer is bound to this factory's source id, so it shows data only once a source made by
   * createSource has been added under the same id.
   */
  @Override
  public CircleLayer createLayer() {
    return new CircleLayer(layerId, sourceId);
  }
}
