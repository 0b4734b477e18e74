/*
 * Checks that a CircleLayerFactory creates a GeoJSON source and a circle layer that point at each
 * other. Separate factory instances must get distinct layer and source ids, so several annotation
 * layers can coexist on one map.
 */
package com.evtetro.sdk.plugin.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.evtetro.sdk.maps.style.layers.CircleLayer;
import com.evtetro.sdk.maps.style.sources.GeoJsonOptions;
import com.evtetro.sdk.maps.style.sources.GeoJsonSource;

import org.junit.Test;

public class CircleLayerFactoryTest {

  @Test
  public void eachFactoryBindsItsLayerToItsOwnSource() {
    LayerElementProvider<CircleLayer> first = new CircleLayerFactory();
    LayerElementProvider<CircleLayer> second = new CircleLayerFactory();
    GeoJsonOptions options = new GeoJsonOptions();

    GeoJsonSource source = first.createSource(options);
    CircleLayer layer = first.createLayer();
    // The source is built with the factory's source id and keeps the very options object it was
    // given.
    assertEquals(first.getSourceId(), source.getId());
    assertSame(options, source.getOptions());
    assertEquals(first.getLayerId(), layer.getId());
    assertEquals(source.getId(), layer.getSourceId());
    // Source ids are derived from layer ids by replacing "layer" with "source".
    assertEquals(first.getLayerId().replace("layer", "source"), first.getSourceId());

    // Each new factory instance gets its own pair of ids.
    assertNotEquals(first.getLayerId(), second.getLayerId());
    assertNotEquals(first.getSourceId(), second.getSourceId());
    // A second factory's layer is bound to its own source, not to the first factory's source.
    assertEquals(second.getSourceId(), second.createLayer().getSourceId());
  }
}
