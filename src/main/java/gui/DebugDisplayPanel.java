package gui;

/**
 * Display panel variant used in debug mode.
 */
public final class DebugDisplayPanel extends DisplayPanel {
    
}
