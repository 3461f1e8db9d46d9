package MiroNex;

/**
 * What a camera is aimed at; no camera is aimed yet.
 */
public final class Target {
}
