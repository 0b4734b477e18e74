// Stand-in for the map renderer's GeoJSON source options (com.evtetro.sdk.maps, not in this
// source tree): no option is read by the code here, so it holds none.
package com.evtetro.sdk.maps.style.sources;

public class GeoJsonOptions {
}
