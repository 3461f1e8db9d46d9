package MiroNex;

/**
 * An item on the hero path; the hero collects it by walking through its range.
 */
public final class Item extends Character {
}
