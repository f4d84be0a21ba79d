/*
 * Two values recording whether the state is outside or inside a region.
 */
package com.dorritro.access.spaceshipModule

enum class RegionState {OUTSIDE, INSIDE}
