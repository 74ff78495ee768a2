package app.common;

/**
 * The platform an entry change comes from; written into an entry's "$info" map.
 */
public enum PlatformProvider {
  LAUNCHER
}
