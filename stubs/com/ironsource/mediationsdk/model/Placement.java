// Stand-in for an IronSource rewarded placement.
package com.ironsource.mediationsdk.model;

/**
 * Empty here; IronSource's placement carries the reward name and amount.
 */
public class Placement {
}
