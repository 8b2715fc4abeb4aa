package za.co.weldedor.nerosecurity.block.field;

/**
 * What kind of hit a force field took, reported to its emitter.
 */
public enum LoadSource { MELEE, PROJECTILE, EXPLOSION }
