package model;

/**
 * What a Selector returns; it carries nothing of its own.
 */
public interface Selection {
}
