// Stand-in for the Paper API enum com.destroystokyo.paper.entity.villager.ReputationType.
package com.destroystokyo.paper.entity.villager;

public enum ReputationType { MAJOR_NEGATIVE, MINOR_NEGATIVE, MINOR_POSITIVE, MAJOR_POSITIVE, TRADING }
