package gui;

/**
 * Results window variant used outside debug mode.
 */
public final class DefaultFrame extends Toolbar {

}
