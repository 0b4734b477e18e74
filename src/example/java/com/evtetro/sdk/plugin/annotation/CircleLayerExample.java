/*
 * Builds two CircleLayerFactory instances in turn. For each it prints the id of its layer, the
 * source id that layer points to and the id of the source the same factory made, so the pairing
 * and the ids across factories can be compared.
 */
package com.evtetro.sdk.plugin.annotation;

import com.evtetro.sdk.maps.style.layers.CircleLayer;
import com.evtetro.sdk.maps.style.sources.GeoJsonOptions;
import com.evtetro.sdk.maps.style.sources.GeoJsonSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two circle annotation managers' factories: each layer with the source it is bound to. */
@RunWith(RobolectricTestRunner.class)
public class CircleLayerExample {

  @Test
  public void run() {
    for (int i = 0; i < 2; i++) {
      CircleLayerFactory factory = new CircleLayerFactory();
      GeoJsonSource source = factory.createSource(new GeoJsonOptions());
      CircleLayer layer = factory.createLayer();
      System.out.println("layer " + layer.getId() + " -> source " + layer.getSourceId()
          + " (source made: " + source.getId() + ")");
    }
  }
}
