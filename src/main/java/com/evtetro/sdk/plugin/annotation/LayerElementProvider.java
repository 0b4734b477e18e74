package com.evtetro.sdk.plugin.annotation;

import com.evtetro.sdk.maps.style.sources.GeoJsonOptions;
import com.evtetro.sdk.maps.style.sources.GeoJsonSource;

/**
 * Makes the map elements of one annotation kind: the layer of type L and the GeoJSON source that
 * feeds it, under ids that belong to this provider.
 */
interface LayerElementProvider<L> {

  L createLayer();

  GeoJsonSource createSource(GeoJsonOptions options);

  String getLayerId();

  String getSourceId();
}
